/**
 * Models every game object as one Actor, and its integer type selects the behaviour: type 4 is
 * canvas.hero, 5 are guards, 0 props, 1 turrets, 6 shots, 7 items, and 2, 3, 8, 9 and 11 run the
 * smaller branches in update. load reads a level record, then calls setAction and then init; save
 * writes state, flags and position back into the same layout. Each frame update dispatches by type
 * to updateHero, updateEnemy, updateProp, updateItem, updateTurret, updateTrigger or an inline
 * branch, and render draws the current frame and then calls advance. setState takes velocities,
 * accelerations and the frame list from the canvas animation tables, and moveStep, moveHoriz and
 * moveVert move against tile kinds that isSolid and isPassable classify. Many static fields are
 * shared by all actors and carry hero input, ammo, lives, modes and scene targets between methods
 * and frames.
 */
public final class Actor
{
	
	/**
	 * Index of this actor in canvas.objects; it also indexes savedFlagsCopy, savedFlags,
	 * objectOffsets and objectBounds. The no-argument constructor leaves it at -1.
	 */
	byte slot;
	Actor parent;
	/**
	 * state selects a row of the canvas animation tables, and frameIndex selects a (frame,
	 * duration) pair in that row. frameCount is the duration in advance calls and frameTimer
	 * counts those calls; while frameTimer is negative the current frame is held.
	 */
	int type, state, frame, frameCount, frameIndex, frameTimer;
	
	/**
	 * reverse plays the frame list backwards. When the end is passed, loop keeps the index on the
	 * last frame played and its absence wraps it to the other end. Either way animEnded becomes
	 * true until the next setState.
	 */
	boolean reverse, loop, animEnded;
	
	/**
	 * facingLeft negates the X parts of table motion and mirrors the boxes, and mirrored negates
	 * the Y parts. frozen skips drawing in render and keeps the actor out of castHit target lists.
	 */
	public boolean facingLeft, mirrored, flagC, active, frozen;
	
	/**
	 * Per-object parameters copied from the level record by load; each type reads its own bytes,
	 * such as the patrol distances and side of a guard.
	 */
	byte[] extraData;
	
	// Positions and speeds are fixed point with 8 fractional bits
	int posX, posY, velX, velY, accelX, accelY;
	/**
	 * Six bytes per box: the left, top, right and bottom offsets in pixels from the position, then
	 * the centre X and centre Y. updateBounds fills only the first four bytes of boundsAlt, the
	 * frame's second box, which touches, spawn and castHit use.
	 */
	byte[] bounds = new byte[6];
	byte[] boundsAlt = new byte[6];
	
	/**
	 * The four hit fields hold the tile kind met on each side by the last moveStep. targetX and
	 * targetY receive the result point of most probes. minX and maxX are patrol bounds for types 3
	 * and 5, but for the hero they hold per-state values and flag values such as -48879.
	 */
	int wallLeftHit, ceilingHit, wallRightHit, floorHit, targetX, targetY, minX, maxX, hitPoints = 2, stateTimer = -1;
	
	protected boolean onScreen;
	
	/**
	 * Per-type counter: it drives a shot's first update, a type-2 crash countdown and a turret's
	 * firing cycle, and it holds the state the hero enters after a jump or a grab.
	 */
	protected int phase;
	
	/**
	 * Side of the actor. touches, touchesBox, castHit and findSprite pair only actors of the same
	 * side, and tile kind 9 is solid for one side and open for the other.
	 */
	public boolean team;
	
	/**
	 * For a guard, it limits explosion kills to hits from behind and enables the push-back of
	 * event 6. For the hero, it allows firing in fire.
	 */
	boolean isBoss;
	
	/**
	 * lastSpawn is the latest type-11 actor, held only here because spawn frees its slot; living
	 * guards vanish once it is set. focusActor is the last type-3 mover init saw, and save clears
	 * it.
	 */
	public static Actor lastSpawn, focusActor;
	
	/**
	 * Scratch list of up to ten targets that castHit fills and sweep reads; its contents last only
	 * for one castHit.
	 */
	static Actor[] actorPool = new Actor[10];
	
	/**
	 * For a guard, lastState is its post state, which returnToPost and save use. For the hero, it
	 * is the state to resume after a flinch, and in throw mode the throw strength that spawn turns
	 * into velY. cooldown counts down from 50 after an alert, and turnDir (-1, 0 or 1) from canSee
	 * picks aim state 7 + turnDir.
	 */
	int lastState, cooldown, spin, lastX, turnDir;
	
	boolean fleeing, waiting, prevFacing;
	
	/**
	 * phaseToggle is 0 or 1 and marks the hero's throw mode. jumpKind is the state a ledge jump
	 * ends in, and targetScreenX/Y are the view origin for the next scene.
	 */
	static int exitCount, targetScreenX, targetScreenY, phaseToggle = 0, jumpKind;
	
	/**
	 * Time of the last throw; in throw mode fire allows the next one only 5000 ms later on
	 * canvas.now.
	 */
	static long lastHitTime = -1;
	
	static int specialValue;
	
	public static boolean nearPlayer;
	
	/**
	 * nearTimer and nearCounter run updateHero's countdown while the hero is at or below
	 * lastSpawn. ammo and reloads are the rounds and spare clips, which init sets to 7 and 2.
	 */
	public static int nearTimer, nearCounter, reloads, ammo;
	public static boolean alertFlag;
	
	/**
	 * Counts collected props of states 18, 19 and 22, including ones restored as taken; updateProp
	 * compares it with 2 and 6.
	 */
	public static int killCount;
	public static boolean hasTarget;
	
	/**
	 * Throwables, capped at 9 by pickups, spent by throws and stored in saved flag 85.
	 */
	protected static int lives;
	
	/**
	 * Actor that aim's latest ray hit; a hero shot in state 36 or 3 uses it once and clears it.
	 */
	static Actor pendingTarget;
	
	/**
	 * Set by findLedge for the hero when the cell under the found ledge is not solid;
	 * findLedgeNearby turns it into jumpKind 8 or 9.
	 */
	private static boolean airborne;
	
	/**
	 * Scratch value with three uses: the aim angle in degrees, kept to 30..150 by aim; the hero X
	 * saved when it operates a state-10 prop, restored by onEvent 5; and -48879 while the hero
	 * drops through a state-5 prop.
	 */
	static int pushTimer;
	
	/**
	 * Input snapshot taken at the top of updateHero. The Pressed fields, fireHeld and jumpHeld use
	 * canvas.isPressed and the other four use canvas.isHeld, on codes 256, 1024, 64 and 4096.
	 */
	static boolean leftPressed, rightPressed, fireHeld, jumpHeld, leftHeld, rightHeld, upHeld, downHeld;
	
	/**
	 * updateHero calls still to skip: a value of 2 skips the next call and 3 the next two.
	 */
	static int inputCooldown = 0;
	
	/** the running game canvas, whose statics every actor reads and sets */
	static GameCanvas canvas;
	
	
	Actor()
	{
		this.slot = -1;
	}
	
	
	Actor(int slot)
	{
		this.slot = (byte) slot;
	}
	
	
	/**
	 * Record layout from pos: two skipped bytes, type, state, flag bits (1 facingLeft, 2 mirrored,
	 * 4 flagC, 8 active), extra length, a byte holding the high X nibble low and the high Y nibble
	 * high, low X, low Y, four skipped bytes, then the extra bytes. setAction must run before
	 * init, because init's floor drops read the boxes that setAction loads.
	 */
	public final void load(byte[] data, int pos)
	{
		
		pos += 2;
		
		this.type = data[pos++];
		this.state = data[pos++];
		
		byte flags = data[pos++];
		
		this.facingLeft = (flags & 1) != 0;
		this.mirrored = (flags & 2) != 0;
		this.flagC = (flags & 4) != 0;
		this.active = (flags & 8) != 0;
		
		byte extraLen = data[pos++];
		byte posByte = data[pos++];
		
		// Example: posByte 0x21 with a low byte of 16 gives X = (1 << 8) + 16 = 272 px, stored as
		// 69632; each axis spans 0..4095 px.
		this.posX = (((posByte & 15) << 8) + (data[pos++] & 255)) << 8;
		this.posY = (((posByte >> 4 & 15) << 8) + (data[pos++] & 255)) << 8;
		
		// Skips to the extra data, 13 bytes past the record start.
		pos += 4;
		
		if(extraLen > 0)
		{
			this.extraData = new byte[extraLen];
			System.arraycopy(data, pos, this.extraData, 0, extraLen);
		}
		
		if(this.type == 7 && this.state == 2)
		{
			this.active = false;
		}
		
		setAction(this.state);
		init();
		
	}
	
	
	/**
	 * Writes back into the layout load reads: state at byte 3, flags at 4, position at 6..8. Some
	 * objects are finalized first: a spent type-9 trigger is flagged in savedFlagsCopy, and a
	 * guard is written in its post state.
	 */
	public final void save(byte[] data, int pos)
	{
		
		if(this.type == 9 && this.hitPoints == 0)
		{
			canvas.savedFlagsCopy[this.slot] = 1;
			this.active = false;
		}
		
		if(this.type == 9 && canvas.messageIndex == this.extraData[1])
		{
			canvas.messageTimer = 0;
		}
		
		pos += 3;
		
		// A guard is stored as lastState. For a dead guard that is 11, which init reads back as
		// zero hit points. Facing is restored for posts 4 and 5.
		if(this.type == 5)
		{
			
			if(this.lastState == 4 || this.lastState == 5)
			{
				this.facingLeft = this.prevFacing;
			}
			
			this.state = this.lastState;
			
		}
		
		// A checkpoint whose animation has started (frameTimer not negative) is written inactive,
		// and bit 4 is set in its object data.
		if(this.type == 0 && this.state == 17 && this.frameTimer >= 0)
		{
			canvas.scoreDirty = true;
			this.active = false;
			canvas.objectData[canvas.objectOffsets[this.slot] + 4] |= 4;
		}
		
		data[pos++] = (byte) this.state;
		
		byte flags = 0;
		
		if(this.facingLeft)
			flags = 1;
		if(this.mirrored)
			flags += 2;
		if(this.flagC)
			flags += 4;
		if(this.active)
			flags += 8;
		
		data[pos++] = flags;
		
		pos++;
		
		// Living guards and type-3 movers leave their stored position untouched, so they reappear
		// at their start. Others store the pixel position split as in load: X 272 gives high
		// nibble 1 and low byte 16.
		if((this.type == 5 && this.state != 11) || (this.type == 3 && this.state == 0))
		{
			
			if(focusActor == this)
			{
				focusActor = null;
			}
			
			pos += 3;
			
		}
		else
		{
			
			int px = this.posX >> 8;
			int py = this.posY >> 8;
			
			int parts = (px / 256 & 15) | ((py / 256 & 15) << 4);
			
			parts = parts & 0xFF;
			
			data[pos++] = (byte) parts;
			
			data[pos++] = (byte) (px % 256 & 0xFF);
			data[pos++] = (byte) (py % 256 & 0xFF);
			
		}
		
		// Skips to extra byte 0 at offset 13. For a guard, four more bytes lead to extra byte 4,
		// which init reads as team, so a dead guard keeps the side it had.
		pos += 4;
		
		if(this.type == 5)
		{
			
			pos += 3;
			pos++;
			
			if(this.state == 11)
			{
				data[pos] = (byte) (this.team ? 1 : 0);
			}
			
		}
		
	}
	
	
	public final void setAction(int newState)
	{
		
		setState(newState, 0, (byte) 0);
		
	}
	
	
	/**
	 * Flag bits: 1 reverse, 2 loop (hold at the end), 4 start with the timer held, and bit 7 (a
	 * negative byte) keeps the current velocities. frameArg -1 starts on the last frame.
	 * stateTimer restarts, so tick counts from the new state.
	 */
	public final void setState(int newState, int frameArg, byte flags)
	{
		
		// For the hero, state 6 always starts held, entering 23 records in maxX whether the hero
		// came from state 7, and every change clears hasTarget.
		if(this.type == 4)
		{
			
			if(newState == 6)
			{
				flags |= 4;
			}
			
			if(newState == 23)
			{
				this.maxX = this.state == 7 ? 1 : 0;
			}
			
			hasTarget = false;
			
		}
		
		int oldState = this.state;
		
		this.state = newState;
		this.stateTimer = 0;
		
		if((flags & -128) == 0)
		{
			
			this.velX = 0;
			this.velY = 0;
			this.accelX = 0;
			this.accelY = 0;
			
			byte frameFlags;
			
			// animFlags bits 1, 2, 4 and 8 choose which of the state's four animOffsets entries
			// (velX, velY, accelX, accelY) apply; the others stay 0. Example: state 5 reads
			// entries 20..23, and a velX of 256 becomes -256 when facing left.
			if(((frameFlags = canvas.animFlags[this.type][this.state]) & 1) != 0)
			{
				this.velX = canvas.animOffsets[this.type][(this.state << 2) + 0];
				if(this.facingLeft)
					this.velX = -this.velX;
			}
			
			if((frameFlags & 2) != 0)
			{
				this.velY = canvas.animOffsets[this.type][(this.state << 2) + 1];
				if(this.mirrored)
					this.velY = -this.velY;
			}
			
			if((frameFlags & 4) != 0)
			{
				this.accelX = canvas.animOffsets[this.type][(this.state << 2) + 2];
				if(this.facingLeft)
					this.accelX = -this.accelX;
			}
			
			if((frameFlags & 8) != 0)
			{
				this.accelY = canvas.animOffsets[this.type][(this.state << 2) + 3];
				if(this.mirrored)
					this.accelY = -this.accelY;
			}
			
		}
		
		this.frameIndex = frameArg;
		
		if(frameArg == -1)
		{
			this.frameIndex = canvas.animCounts[this.type][this.state] - 1;
		}
		
		this.frameTimer = 0;
		
		if((flags & 4) != 0)
		{
			this.frameTimer = -1;
		}
		
		this.reverse = (flags & 1) != 0;
		this.loop = (flags & 2) != 0;
		this.animEnded = false;
		
		// Loads the new frame, duration and boxes before the hero checks below read the box.
		updateFrame();
		
		if(this.type == 4)
		{
			
			// A hero landing (27) in phase 0 first tries to align at a ledge edge and otherwise
			// steps off with tryStep.
			if(this.state == 27 && this.phase == 0 && !snapToLedge(true))
			{
				tryStep(0);
			}
			
			// minX keeps the height where a fall starts: posY less the box bottom, 16 px higher
			// when coming from state 7. States 23 and 27 measure the drop from it.
			if(this.state == 23)
			{
				this.minX = this.posY - (this.bounds[3] << 8);
				if(oldState == 7)
				{
					this.minX -= 4096;
				}
			}
			
		}
		
	}
	
	
	/**
	 * Each animation row holds (frame, duration) pairs; adding 256 and masking reads the frame
	 * byte as 0..255.
	 */
	private final void updateFrame()
	{
		
		this.frame = canvas.animData[this.type][this.state][this.frameIndex << 1] + 256 & 255;
		
		if(this.frame < 0)
			return;
		
		this.frameCount = canvas.animData[this.type][this.state][(this.frameIndex << 1) + 1];
		
		updateBounds();
		
	}
	
	
	/**
	 * spriteExtra holds eight bytes per frame, the box and then the second box, each as left, top,
	 * right, bottom. Facing left mirrors X by negating and swapping, so a stored left -4 and right
	 * 6 become -6 and 4. Types without sprite data keep their old boxes.
	 */
	private final void updateBounds()
	{
		
		if(this.frame >= 0 && canvas.spriteExtra[this.type] != null)
		{
			
			int i = this.frame << 3;
			
			this.bounds[1] = canvas.spriteExtra[this.type][i + 1];
			this.bounds[3] = canvas.spriteExtra[this.type][i + 3];
			this.boundsAlt[1] = canvas.spriteExtra[this.type][i + 1 + 4];
			this.boundsAlt[3] = canvas.spriteExtra[this.type][i + 3 + 4];
			
			if(this.facingLeft)
			{
				this.bounds[0] = (byte) -canvas.spriteExtra[this.type][i + 2];
				this.bounds[2] = (byte) -canvas.spriteExtra[this.type][i + 0];
				this.boundsAlt[0] = (byte) -canvas.spriteExtra[this.type][i + 2 + 4];
				this.boundsAlt[2] = (byte) -canvas.spriteExtra[this.type][i + 0 + 4];
			}
			else
			{
				this.bounds[0] = canvas.spriteExtra[this.type][i + 0];
				this.bounds[2] = canvas.spriteExtra[this.type][i + 2];
				this.boundsAlt[0] = canvas.spriteExtra[this.type][i + 0 + 4];
				this.boundsAlt[2] = canvas.spriteExtra[this.type][i + 2 + 4];
			}
			
			// The centre is the mean of the edges, so left -6 and right 4 give -1. A hero box
			// taller than 20 px has its centre 4 px lower.
			this.bounds[4] = (byte) (this.bounds[0] + this.bounds[2] >> 1);
			this.bounds[5] = (byte) (this.bounds[1] + this.bounds[3] >> 1);
			
			if(this.type == 4 && this.bounds[3] - this.bounds[1] > 20)
			{
				this.bounds[5] += 4;
			}
			
		}
		
		// Hero frame 64 of state 23 gets a box top 8 px higher and a leading side 14 px out.
		if(this.type == 4 && this.state == 23 && this.frame == 64)
		{
			
			this.bounds[1] -= 8;
			
			if(this.facingLeft)
			{
				this.bounds[0] = -14;
			}
			else
			{
				this.bounds[2] = 14;
			}
			
		}
		
		if(this.type == 4 && pushTimer == -48879)
		{
			canvas.hero.bounds[1] -= 32;
			canvas.hero.bounds[3] = canvas.hero.bounds[1];
			canvas.hero.bounds[5] = canvas.hero.bounds[1];
		}
		
	}
	
	
	/**
	 * velX and accelX are negated so the motion turns with the facing, and then the boxes are
	 * mirrored again. Passing the current facing does nothing.
	 */
	final void setFacing(boolean facing)
	{
		
		if(this.facingLeft == facing)
			return;
		
		this.facingLeft = facing;
		
		this.velX = -this.velX;
		this.accelX = -this.accelX;
		
		updateBounds();
		
	}
	
	
	/**
	 * Returns the frame to draw, or -1 when the duration is negative. Example: with frameCount 3
	 * and frameTimer 0, the third call reaches 3 and moves to the next frame. A negative timer
	 * never counts, so the frame holds.
	 */
	public final int advance()
	{
		
		if(this.frame < 0)
			return -1;
		if(this.frameCount < 0)
			return -1;
		
		if(this.frameTimer >= 0)
		{
			this.frameTimer++;
		}
		
		if(this.frameTimer < this.frameCount)
		{
			return this.frame;
		}
		
		// At either end, loop holds the last frame played and otherwise the index wraps; animEnded
		// is set in both cases.
		if(this.reverse)
		{
			
			this.frameIndex--;
			
			if(this.frameIndex < 0)
			{
				
				if(this.loop)
				{
					this.frameIndex = 0;
				}
				else
				{
					this.frameIndex = (byte) (canvas.animCounts[this.type][this.state] - 1);
				}
				
				this.animEnded = true;
				
			}
			
		}
		else
		{
			
			this.frameIndex++;
			
			if(this.frameIndex >= canvas.animCounts[this.type][this.state])
			{
				
				if(this.loop)
				{
					this.frameIndex--;
				}
				else
				{
					this.frameIndex = 0;
				}
				
				this.animEnded = true;
				
			}
			
		}
		
		this.frameTimer = 0;
		
		updateFrame();
		
		return this.frame;
		
	}
	
	
	/**
	 * Draws only unfrozen actors that overlap the view, at pixel positions relative to the camera.
	 * advance runs on every call, so animations keep time while the actor is hidden or blinking.
	 */
	public final void render(int camX, int camY)
	{
		
		if(!this.frozen && isOnScreen())
		{
			
			if(this.type == 9 && this.state == 2)
			{
				this.minX = 0;
			}
			
			// Guards on the team use palette 2; the others use 0 or 1 by flagC.
			if(this.type == 5)
			{
				
				if(this.team)
				{
					canvas.paletteIndex[5] = 2;
				}
				else
				{
					if(this.flagC)
					{
						canvas.paletteIndex[5] = 0;
					}
					else
					{
						canvas.paletteIndex[5] = 1;
					}
				}
				
			}
			
			// On level 0 each drawn actor also draws a black line clipped to a 101 by 50 rectangle
			// at world (70, 24), then restores the full 128 by 112 clip.
			if(canvas.level == 0)
			{
				canvas.screen.setClip(70 - camX, 24 - camY, 101, 50);
				canvas.screen.setColor(0);
				canvas.screen.drawLine(70 - camX, 24 - camY, 171 - camX, 74 - camY);
				canvas.screen.setClip(0, 0, 128, 112);
			}
			
			// A state-3 prop draws string 39 centred one pixel left of its position, 4 px per
			// character on each side: 5 characters start 21 px left in a 40 px box.
			if(this.type == 0 && this.state == 3)
			{
				
				int textX = (this.posX >> 8) - canvas.cameraX;
				int textY = (this.posY >> 8) - canvas.cameraY;
				int textW = canvas.strings[39].length() << 2;
				
				canvas.paletteIndex[10] = 2;
				canvas.drawText(canvas.strings[39], textX - 1 - textW, textY - 4, textW << 1, 1);
				
			}
			else
			{
				
				canvas.drawFrame(this.frame, (this.posX >> 8) - camX, (this.posY >> 8) - camY, this.facingLeft, this.mirrored, this.type);
				
			}
			
		}
		
		advance();
		
	}
	
	
	/**
	 * Drops the actor onto the floor below, moving 1 px down until probeFloor sees a solid tile,
	 * or a kind-2 tile that checkFloor does not also report at the box centre. The hero is first
	 * moved to its old foot point and reset to stand (0) or crouch (33) at the last frame. It is
	 * skipped when carried by a non-type-2 parent or in states 24, 12, 9 or 20.
	 */
	public final void attack()
	{
		
		int result;
		
		if(this.type == 4)
		{
			if(this.parent != null && this.parent.type != 2)
				return;
			if(this.state == 24 || this.state == 12 || this.state == 9 || this.state == 20)
				return;
			this.posX += this.bounds[4] << 8;
			this.posY += this.bounds[3] << 8;
			setState(this.state >= 33 ? 33 : 0, -1, (byte) 2);
		}
		
		// Starting 1 px higher makes the first test cover the current spot.
		this.posY -= 256;
		
		do
		{
			this.posY += 256;
			result = probeFloor(false);
		}
		while(!isSolid(result) && (result != 2 || checkFloor(2)));
		
	}
	
	
	/**
	 * Per-type setup after load. Wherever the code tests fromCheckpoint together with savedFlags[slot],
	 * it is an object already used up in the restored game.
	 */
	public final void init()
	{
		
		// A type-3 mover becomes focusActor. A nonzero extraData[0] makes its table speed
		// vertical. extraData[1] and extraData[2] are signed X and Y ranges in pixels, stored as
		// ordered bounds: extraData[1] = -20 gives minX = posX - 5120 and maxX = posX. targetX and
		// targetY hold the Y bounds.
		if(this.type == 3 && this.state == 0)
		{
			
			focusActor = this;
			
			if(this.extraData[0] != 0)
			{
				this.velY = this.velX;
				this.velX = 0;
			}
			
			this.minX = this.extraData[1] > 0 ? this.posX : this.posX + (this.extraData[1] << 8);
			this.maxX = this.extraData[1] > 0 ? this.posX + (this.extraData[1] << 8) : this.posX;
			
			this.targetX = this.extraData[2] > 0 ? this.posY : this.posY + (this.extraData[2] << 8);
			this.targetY = this.extraData[2] > 0 ? this.posY + (this.extraData[2] << 8) : this.posY;
			
		}
		
		// Type 7: state 7 is removed once flag 89 is restored and state 8 joins the team. States 2
		// and 3 always start inactive, but state 4 only with its own flag, because && binds
		// tighter than ||.
		if(this.type == 7)
		{
			if(this.state == 7)
			{
				if(canvas.fromCheckpoint && canvas.savedFlags[89] != 0)
				{
					this.active = false;
				}
			}
			else if(this.state == 8)
			{
				this.team = true;
			}
			else if(this.state == 2 || this.state == 3 || this.state == 4 && canvas.savedFlags[this.slot] != 0)
			{
				this.active = false;
			}
		}
		
		// Type 2 settles on the floor and keeps that spot in targetX/targetY as the home steer
		// returns it to after a crash; its animation starts held.
		if(this.type == 2)
		{
			
			attack();
			
			this.targetX = this.posX;
			this.targetY = this.posY;
			
			this.frameTimer = -1;
			
			if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
			{
				this.active = false;
			}
			
		}
		
		// Turrets in state 3 take their starting angle from extraData[0]. Destroyed turrets (state
		// 2) and turrets restored as spent start inactive.
		if(this.type == 1)
		{
			
			if(this.state == 3)
			{
				this.spin = this.extraData[0];
			}
			
			if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
			{
				this.active = false;
			}
			
			if(this.state == 2)
			{
				this.active = false;
			}
			
		}
		
		if(this.type == 9)
		{
			
			setState(this.state, 0, (byte) 4);
			
			if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
			{
				this.active = false;
			}
			
		}
		
		if(this.type == 0)
		{
			
			// Cases 17, 10 and 22 have no break: 17 also freezes, 10 also joins the team, and 22
			// joins the team and then takes the restored check of 18 and 19. Restored collectables
			// still add to killCount.
			switch(this.state)
			{
				
			case 0:
			case 2:
				
				if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
				{
					setAction(2);
				}
				
				// Props in states 0 and 2 take the clip bounds from their object entry; alwaysDraw
				// stays on only for state 0, and onHit clears it.
				canvas.clipBounds = canvas.objectBounds[this.slot];
				canvas.alwaysDraw = this.state == 0;
				
				break;
				
			case 3:
				
				// A state-3 prop starts frozen on levels 6, 0 and 1 unless restored as used;
				// steer, updateProp and updateHero unfreeze it later.
				this.frozen = canvas.level == 6 || canvas.level == 0 || canvas.level == 1;
				
				if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
				{
					this.frozen = false;
				}
				
				break;
				
			case 4:
				
				if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
				{
					this.state = 6;
					setState(this.state, -1, (byte) 2);
				}
				
				break;
				
			case 17:
				
				this.active = !canvas.fromCheckpoint || canvas.savedFlags[this.slot] == 0;
				this.frameTimer = -1;
				
			case 5:
				
				this.frozen = true;
				
				break;
				
			case 7:
				
				// A restored state-7 prop becomes state 8 and paints its tiles, as updateProp
				// state 9 does when it ends.
				if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
				{
					this.state = 8;
					paintTiles();
				}
				
				break;
				
			case 10:
				
				setState(10, 0, (byte) 4);
				
			case 11:
				
				this.team = true;
				
				break;
				
			case 22:
				
				this.team = true;
				
			case 18:
			case 19:
				
				if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
				{
					this.active = false;
					killCount++;
				}
				
				break;
				
			case 20:
				
				if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
				{
					// -48879 in hitPoints marks a state-20 prop as taken; updateHero will not take
					// it again.
					this.hitPoints = -48879;
				}
				
				break;
				
			default:
				break;
				
			}
			
			if(this.state == 10 || this.state == 20)
			{
				attack();
			}
			
		}
		
		if(this.type == 5)
		{
			
			// Guards start with 2 hit points, or 0 when stored dead in state 11. The patrol spans
			// extraData[0] px left and extraData[1] px right of the start: 10 and 30 give posX -
			// 2560 and posX + 7680.
			this.hitPoints = 2;
			
			if(this.state == 11)
			{
				this.hitPoints = 0;
			}
			
			this.minX = this.posX - (this.extraData[0] << 8);
			this.maxX = this.posX + (this.extraData[1] << 8);
			
			this.team = this.extraData[4] != 0;
			
			if(canvas.fromCheckpoint && canvas.savedFlags[this.slot] != 0)
			{
				this.active = false;
			}
			
			// The starting state and facing form the post that returnToPost and save use.
			this.lastState = this.state;
			this.prevFacing = this.facingLeft;
			
			attack();
			
		}
		
		if(this.type == 4)
		{
			
			// Resets the shared hero counters: 9 hit points (three shots), 2 clips, 7 rounds and
			// no throwables. Firing is allowed from level 1 on, or once flag 89 is restored. From
			// a checkpoint, position, state, facing and counters come from flags 85..88, which
			// updateProp state 17 writes.
			this.hitPoints = 9;
			
			phaseToggle = 0;
			
			lives = 0;
			reloads = 2;
			ammo = 7;
			
			canvas.hero.isBoss = canvas.level > 0 || canvas.fromCheckpoint && canvas.savedFlags[89] != 0;
			
			killCount = 0;
			
			if(canvas.fromCheckpoint)
			{
				
				this.posX = canvas.checkpointX;
				this.posY = canvas.checkpointY;
				this.state = canvas.checkpointState;
				
				this.facingLeft = canvas.savedFlags[88] != 0;
				
				if(canvas.level == 5 && canvas.checkpointId == 15)
				{
					spawn(11, 0, 0);
				}
				
				ammo = canvas.savedFlags[87];
				reloads = canvas.savedFlags[86];
				lives = canvas.savedFlags[85];
				
			}
			
			// The hero starts on the state's last frame, looping, and is dropped onto the floor.
			setState(this.state, -1, (byte) 2);
			
			attack();
			
		}
		
	}
	
	
	/**
	 * For every type but the hero, acceleration is added to velocity after the behaviour runs. The
	 * hero adds it right after moving and before its input handling.
	 */
	public final void update()
	{
		
		switch(this.type)
		{
		
		case 0:
			
			updateProp();
			
			break;
			
		case 1:
			
			updateTurret();
			
			break;
			
		case 2:
			
			moveStep();
			steer(false);
			
			break;
			
		case 3:
			
			// Moves by velocity each frame. When extraData[0] is not 2 it bounces between its
			// bounds on each axis. With 2, hitting an X bound turns the horizontal motion downward
			// at the same speed. Passing the lower Y bound sends it back up. Passing the upper one
			// makes it horizontal again: rightward at minX, leftward elsewhere.
			if(this.state == 0)
			{
				
				this.posX += this.velX;
				this.posY += this.velY;
				
				if(this.posX < this.minX || this.posX > this.maxX)
				{
					if(this.extraData[0] == 2)
					{
						this.velY = this.velX > 0 ? this.velX : -this.velX;
						this.velX = 0;
						this.posX = this.posX < this.minX ? this.minX : this.maxX;
					}
					else
					{
						this.velX = -this.velX;
					}
				}
				
				if(this.posY < this.targetX || this.posY > this.targetY)
				{
					if(this.extraData[0] == 2)
					{
						this.velX = this.posY < this.targetX ? this.posX == this.minX ? -this.velY : this.velY : 0;
						this.velY = this.posY < this.targetX ? 0 : -this.velY;
						this.posY = this.posY < this.targetX ? this.targetX : this.targetY;
					}
					else
					{
						this.velY = -this.velY;
					}
				}
				
			}
			
			break;
			
		case 4:
			
			moveStep();
			
			this.velX += this.accelX;
			this.velY += this.accelY;
			
			updateHero();
			
			// Off the team, the hero's visibility comes from canvas.canStep, is always false in
			// state 20, and is shown through palette 4 and HUD flag 32.
			if(!this.team)
			{
				this.onScreen = canvas.canStep(this);
				if(this.state == 20)
				{
					this.onScreen = false;
				}
				canvas.paletteIndex[4] = this.onScreen ? 0 : 1;
				canvas.hudFlags |= 32;
			}
			
			break;
			
		case 5:
			
			moveStep();
			updateEnemy();
			this.onScreen = canvas.canStep(this);
			
			break;
			
		case 6:
			
			// A shot resolves on its first update and raises a level-4 alert. A hero shot (maxX
			// -48879) casts a ray ahead, or in aimed states 36 and 3 uses aim's pendingTarget;
			// other shots hit canvas.mainActor. Hitting the hero or a guard spawns a state-6
			// impact. A miss spawns a state-5 impact unless it is a hero shot into a cell that is
			// not solid. Impacts go to the point in targetX/targetY.
			if(this.state <= 3)
			{
				
				if(this.phase++ == 0)
				{
					
					alertNearby(4);
					
					Actor hit;
					
					if(this.maxX == -48879)
					{
						if(canvas.hero.state != 36 && canvas.hero.state != 3)
							hit = castHit(this.facingLeft ? -4096 : 4096, 0, false, -1);
						else
						{
							hit = pendingTarget;
							pendingTarget = null;
						}
					}
					else
					{
						hit = canvas.mainActor;
					}
					
					if(hit != null)
					{
						hit.onHit(this);
						if(hit.type == 4 || hit.type == 5)
						{
							hit = spawn(6, 6, 0);
						}
						else
						{
							hit = null;
						}
					}
					
					if(hit == null && (this.maxX != -48879 || isSolid(canvas.tileKind((this.targetX >> 8) / 8, (this.targetY >> 8) / 8))))
					{
						hit = spawn(6, 5, 0);
					}
					
					if(hit != null)
					{
						hit.posX = this.targetX;
						hit.posY = this.targetY;
					}
					
				}
				else if(this.state == 3)
				{
					this.active = false;
				}
				
			}
			
			if(this.animEnded)
			{
				this.active = false;
			}
			
			break;
			
		case 7:
			
			updateItem();
			
			break;
			
		case 8:
			
			// An effect ends with its animation or when its parent has 0 hit points.
			if(!this.animEnded && (this.parent == null || this.parent.hitPoints != 0))
				break;
			this.active = false;
			break;
			
		case 9:
			
			updateTrigger();
			
			break;
			
		case 11:
		{
			
			// Stays centred on the camera and inside the current 112 px band, drawing lines every
			// 8 px from its screen Y down that darken by 252 / (112 - screenY) each. Example:
			// screenY 80 gives step 7 and lines at 80, 88, 96 and 104 with shades 126, 119, 112
			// and 105.
			this.posX = canvas.cameraX + 64 << 8;
			
			canvas.screen.setClip(0, 0, 128, 112);
			canvas.screen.setStrokeStyle(1);
			
			int camTop = canvas.cameraY - canvas.cameraY % 112;
			
			if((this.posY >> 8) - camTop > 112)
				this.posY = camTop + 112 - 1 << 8;
			
			int screenY;
			
			if((screenY = (this.posY >> 8) - canvas.cameraY) != 112)
			{
				
				int step = 252 / (112 - screenY);
				int shade = 126;
				
				while(screenY < 112)
				{
					canvas.screen.setColor(0, shade, shade);
					canvas.screen.drawLine(0, screenY, 127, screenY);
					screenY += 8;
					shade -= step;
				}
				
			}
			
			// It moves only while posY is above 48 px on level 0, or above 0 elsewhere.
			if(this.posY > (canvas.level == 0 ? 12288 : 0))
				this.posY += this.velY;
			
			canvas.screen.setStrokeStyle(0);
			
			break;
		}
			
		default:
			break;
			
		}
		
		if(this.type != 4)
		{
			this.velX += this.accelX;
			this.velY += this.accelY;
		}
		
	}
	
	
	/**
	 * True when the other's second box overlaps this box on the same side; explosions and hero
	 * attacks use this test.
	 */
	final boolean touches(Actor other)
	{
		
		if(this.team == other.team && touchesBox(other.posX, other.posY, other.boundsAlt))
		{
			return true;
		}
		
		return false;
		
	}
	
	
	final boolean touchesBox(Actor other)
	{
		
		if(this.team == other.team && touchesBox(other.posX, other.posY, other.bounds))
		{
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Edges count, so boxes that share a pixel touch; a null box or one with zero width never
	 * does. Example: this box -4..4 and another 8 px right with box -4..4 give dx + left = 4 <= 4,
	 * which is an overlap.
	 */
	final boolean touchesBox(int x, int y, byte[] box)
	{
		
		if(box == null)
		{
			return false;
		}
		
		if(box[0] == box[2])
		{
			return false;
		}
		
		byte bounds[] = this.bounds;
		
		int dx = x - this.posX >> 8;
		int dy = y - this.posY >> 8;
		
		if(dx + box[0] <= bounds[2] && dy + box[1] <= bounds[3] && dx + box[2] >= bounds[0] && dy + box[3] >= bounds[1])
		{
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Checks the tile column at one side and pushes the actor out of a solid tile. dir -11 means
	 * left, 1 right and 0 the position itself, and forced looks one pixel further out. Rows are
	 * scanned from the bottom to one pixel below the top, ignoring kind 5. Returns true when the
	 * last kind examined is solid and not 5.
	 */
	final boolean moveHoriz(int dir, boolean forced)
	{
		
		int xx, yy0, yy1, kind, col;
		
		xx = this.posX >> 8;
		
		if(dir == -11)
		{
			xx += this.bounds[0];
			if(forced)
				xx--;
		}
		else if(dir == 1)
		{
			xx += this.bounds[2];
			if(forced)
				xx++;
		}
		
		// Negative X maps to column -1 instead of rounding to 0.
		col = xx < 0 ? -1 : xx / 8;
		
		yy0 = ((this.posY >> 8) + this.bounds[1] + 1) / 8;
		yy1 = ((this.posY >> 8) + this.bounds[3]) / 8;
		
		for(kind = 0, xx = yy1; xx >= yy0; xx--)
		{
			
			if((kind = canvas.tileKind(col, xx)) == 5 || !isSolid(kind))
			{
				continue;
			}
			
			// On the left, the box's left edge goes to the tile's right boundary: column 3 with
			// left offset -4 gives X 36 px. On the right, the right edge goes one pixel before the
			// tile. dir 0 uses the facing side.
			if(dir == -11 || dir == 0 && this.facingLeft)
			{
				this.posX = (col + 1) * 8 - this.bounds[0] << 8;
			}
			else
			{
				this.posX = col * 8 - 1 - this.bounds[2] << 8;
			}
			
			forced = true;
			
			break;
			
		}
		
		// Left contacts go to wallLeftHit and right contacts to wallRightHit, but only on a hit or a
		// forced probe.
		if(forced)
		{
			
			if(dir == -11)
			{
				this.wallLeftHit = kind;
			}
			else if(dir == 1)
			{
				this.wallRightHit = kind;
			}
			
		}
		
		if(kind != 5 && isSolid(kind))
		{
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * dir -2 tests the top edge; any other value tests the bottom. Top contacts go to ceilingHit
	 * and bottom contacts to floorHit.
	 */
	final boolean moveVert(int dir, boolean forced)
	{
		
		// Scans the cells under the box's X span at the chosen edge and pushes the actor out of
		// the first solid one. Going down, kind 2 counts as kind 1 only when the cell above is not
		// kind 2, so actors stand on top of a kind-2 column but pass inside it. Kind 5 snaps the
		// position either way but reports a hit only downward or for a type-7 item in state 1.
		int xx0, xx1, yy, col, kind;
		
		xx0 = ((this.posX >> 8) + this.bounds[0]) / 8;
		xx1 = ((this.posX >> 8) + this.bounds[2]) / 8;
		
		yy = this.posY >> 8;
		
		if(dir == -2)
		{
			yy += this.bounds[1];
			if(forced)
				yy--;
		}
		else
		{
			yy += this.bounds[3];
			if(forced)
				yy++;
		}
		
		yy /= 8;
		
		for(kind = 0, col = xx0; col <= xx1; col++)
		{
			
			kind = canvas.tileKind(col, yy);
			
			if(dir == 2 && kind == 2 && canvas.tileKind(col, yy - 1) != 2)
			{
				kind = 1;
			}
			
			if(!isSolid(kind))
			{
				continue;
			}
			
			if(dir == -2)
			{
				// The top edge goes to the row below the tile, and the bottom edge one pixel above
				// it.
				this.posY = (yy + 1) * 8 - this.bounds[1] << 8;
			}
			else
			{
				this.posY = yy * 8 - 1 - this.bounds[3] << 8;
			}
			
			forced = true;
			
			break;
			
		}
		
		if(forced)
		{
			if(dir == -2)
			{
				this.ceilingHit = kind;
			}
			else
			{
				this.floorHit = kind;
			}
		}
		
		if(isSolid(kind) && (kind != 5 || dir == 2 || this.type == 7 && this.state == 1))
		{
			return true;
		}
		
		return false;
		
	}


	/**
	 * Moves by one frame's velocity in sub-steps with tile collision. Both sides are probed first
	 * so the actor never steps into an adjoining wall. Each sub-step moves X and then Y, and the
	 * first floor hit ends the rest. Sides left untouched are then probed one pixel out, so all
	 * four hit fields describe the surroundings.
	 */
	final void moveStep()
	{
		
		if(this.velX == 0 && this.velY == 0)
		{
			return;
		}
		
		boolean noVert = this.velY == 0;
		int isPush;

		// In hero state 12 the top is lowered 16 px for the move and restored afterwards.
		if((isPush = this.type == 4 && this.state == 12 ? 1 : 0) != 0)
		{
			this.bounds[1] += 16;
		}

		// One sub-step per started 8 px of the larger speed: velX 5120 (20 px) gives 2 + 1 = 3
		// steps of 1706.
		int stepCount = Math.max(Math.abs(this.velX / 8) >> 8, Math.abs(this.velY / 8) >> 8) + 1;
		int stepX = this.velX / stepCount;
		int stepY = this.velY / stepCount;

		// 15 marks a side that has not been touched during this move
		this.wallLeftHit = 15;
		this.wallRightHit = 15;
		this.ceilingHit = 15;
		this.floorHit = 15;

		if(noVert)
		{
			moveHoriz(0, false);
		}

		// The order of the checks follows the facing, so the side faced is pushed out first.
		if(this.facingLeft)
		{
			if(moveHoriz(-11, false) && stepX < 0)
			{
				stepX = 0;
			}
			if(moveHoriz(1, false) && stepX > 0)
			{
				stepX = 0;
			}
		}
		else
		{
			if(moveHoriz(1, false) && stepX > 0)
			{
				stepX = 0;
			}
			if(moveHoriz(-11, false) && stepX < 0)
			{
				stepX = 0;
			}
		}

		for(int k = 0; k < stepCount; k++)
		{
			this.posX += stepX;

			if(this.velX != 0)
			{
				boolean hit;
				if(this.velX > 0)
				{
					hit = moveHoriz(1, false);
				}
				else
				{
					hit = moveHoriz(-11, false);
				}
				if(hit)
				{
					stepX = 0;
				}
			}

			this.posY += stepY;

			if(this.velY != 0)
			{
				boolean hitVert;
				if(this.velY > 0)
				{
					hitVert = moveVert(2, false);
					// A floor hit ends the remaining sub-steps, X motion included.
					if(this.floorHit != 15)
					{
						if(hitVert)
							stepY = 0;
						break;
					}
				}
				else
				{
					hitVert = moveVert(-2, false);
				}
				if(hitVert)
				{
					stepY = 0;
				}
			}

		}

		// A blocked upward move loses its upward speed, except for type 2, whose steer handles
		// ceiling hits.
		if(stepY == 0 && this.velY < 0 && this.type != 2)
		{
			this.velY = 0;
		}

		if(this.wallLeftHit == 15)
		{
			moveHoriz(-11, true);
		}
		if(this.wallRightHit == 15)
		{
			moveHoriz(1, true);
		}
		if(this.ceilingHit == 15)
		{
			moveVert(-2, true);
		}
		if(this.floorHit == 15)
		{
			moveVert(2, true);
		}
		
		if(isPush != 0)
		{
			this.bounds[1] -= 16;
		}
		
	}


	/**
	 * Creates an actor in the first empty slot of the eight after canvas.objectCount, or returns
	 * null when none is free. The new actor takes this actor's side and has it as parent. Type 8
	 * is placed at this box's top centre, and types 6 and 7 at the centre of the second box: a
	 * left of 2 and a right of 10 give X + 1536 (6 px).
	 */
	public final Actor spawn(int newType, int arg, int arg2)
	{
		
		int i;
		int freeSlot = -1;
		
		for(i = canvas.objectCount; i < canvas.objectCount + 8; i++)
		{
			
			if(canvas.objects[i] == null)
			{
				freeSlot = i;
				break;
			}
			
		}
		
		if(freeSlot < 0)
			return null;
		
		Actor spawned = new Actor(freeSlot);
		
		canvas.objects[freeSlot] = spawned;
		
		spawned.type = newType;
		spawned.parent = this;
		spawned.active = true;
		spawned.team = this.team;
		
		// Refreshes this actor's own boxes, which the placement below reads.
		updateBounds();
		
		if(newType == 8)
		{
			
			spawned.posX = this.posX + (this.bounds[4] << 8);
			spawned.posY = this.posY + (this.bounds[1] << 8);
			
		}
		else if(newType == 11)
		{
			
			// Type 11 starts below the view at half speed on level 0, and at the hero's Y
			// elsewhere. It is kept only in lastSpawn, and its slot is freed at once.
			canvas.showHint(85);
			spawned.setAction(arg);
			
			if(canvas.level == 0)
			{
				spawned.velY >>= 1;
				spawned.posY = canvas.cameraY + 112 << 8;
			}
			else
			{
				spawned.posY = canvas.hero.posY;
			}
			
			Actor.lastSpawn = spawned;
			canvas.objects[freeSlot] = null;
			
			return spawned;
		}
		else if(newType == 6 || newType == 7)
		{
			
			spawned.facingLeft = this.facingLeft;
			spawned.posX = this.posX + (this.boundsAlt[0] + this.boundsAlt[2] << 7);
			spawned.posY = this.posY + (this.boundsAlt[1] + this.boundsAlt[3] << 7);
			
			if(newType == 6)
			{
				
				// A shot takes state arg at frame arg2 and has no parent. A hero shot carries maxX
				// -48879, which update tests, and the target point is copied from the shooter.
				// Team shots other than state 7 are frozen.
				spawned.phase = 0;
				
				spawned.setState(arg, arg2, (byte) 0);
				
				spawned.parent = null;
				
				if(this == canvas.hero)
				{
					spawned.maxX = -48879;
				}
				
				spawned.targetX = this.targetX;
				spawned.targetY = this.targetY;
				
				if(arg < 3)
				{
					canvas.playSound(13);
				}
				else if(arg == 3 || arg2 == 3)
				{
					canvas.playSound(12);
				}
				
				spawned.frozen = spawned.team && arg != 7;
				
				return spawned;
				
			}
			
			spawned.setAction(arg);
			
			if(this.type == 4)
			{
				// An item thrown by the hero gets velY -lastState / 6, so -1536 gives 256.
				spawned.velY = -this.lastState / 6;
			}
			
			return spawned;
			
		}
		
		spawned.setAction(arg);
		
		return spawned;
		
	}
	
	
	/**
	 * Returns true on every limit-th call and starts again: limit 3 gives false, false, true. A
	 * negative stateTimer counts as 0, and a limit of 1 or less fires on every call.
	 */
	protected final boolean tick(int limit)
	{
		if(this.stateTimer < 0)
			this.stateTimer = 0;
		if(++this.stateTimer < limit)
			return false;
		this.stateTimer = 0;
		return true;
	}
	
	
	/**
	 * On a match, targetX is the cell centre and targetY its bottom pixel row: cell (5, 3) gives
	 * 44 and 31 px.
	 */
	public final boolean checkFloor(int kind)
	{
		
		int cellX = ((this.posX >> 8) + this.bounds[4]) / 8;
		int cellY = ((this.posY >> 8) + this.bounds[5]) / 8;
		
		if(canvas.tileKind(cellX, cellY) == kind)
		{
			this.targetX = cellX * 8 + 4 << 8;
			this.targetY = cellY * 8 + 8 - 1 << 8;
			return true;
		}
		
		return false;
		
	}

	
	/**
	 * Returns the tile kind one pixel below the box bottom, or one above the top with back, in the
	 * centre column. targetX is the cell centre, and targetY the pixel above the cell or, with
	 * back, its bottom row: row 3 gives 23 px, or 31 px with back.
	 */
	public final int probeFloor(boolean back)
	{
		
		int cx = (this.posX >> 8) + this.bounds[4];
		int cy = this.posY >> 8;
		int edgeY;

		if(back)
		{
			edgeY = cy + (this.bounds[1] - 1);
		}
		else
		{
			edgeY = cy + (this.bounds[3] + 1);
		}

		int cellX = cx / 8;
		int cellY = edgeY / 8;

		this.targetX = cellX * 8 + 4 << 8;
		this.targetY = cellY * 8 - 1 << 8;

		if(back)
		{
			this.targetY += 2048;
		}

		return canvas.tileKind(cellX, cellY);

	}


	/**
	 * Applies a hit from hitter according to this actor's type. The hero takes damage or dies,
	 * turrets and armed items go off, some props change state, guards lose hit points and fall,
	 * and a type-2 actor crashes. Changes that must survive a restart are recorded in
	 * savedFlagsCopy[slot].
	 */
	protected final void onHit(Actor hitter)
	{

		if(this.type == 4)
		{

			// Any hit ends the hero's -48879 hold.
			if(this.maxX == -48879)
			{
				this.maxX = 0;
			}

			if(this.state == 22 || this.hitPoints <= 0)
			{
				return;
			}

			canvas.hudFlags |= 2 | 64;

			// An explosion (type 7, state 2) kills the hero unless bonusActive and throws it away
			// from the blast: the state-22 table speed is made positive, then negative when the
			// hero's centre is left of the blast, and the facing follows it.
			if(hitter.type == 7 && hitter.state == 2)
			{

				alertFlag = false;

				canvas.hudFlags |= 1;

				if(canvas.bonusActive)
				{
					return;
				}

				this.hitPoints = 0;

				boolean isLeft = this.posX + (this.bounds[4] << 8) < hitter.posX;

				if(this.state == 23)
				{
					this.posY += this.bounds[3] << 8;
					this.posX += this.bounds[4] << 8;
					this.posX -= this.velX;
				}

				setState(22, 0, (byte) 2);

				if(this.velX < 0)
				{
					this.velX = -this.velX;
				}

				if(isLeft)
				{
					this.velX = -this.velX;
				}

				this.facingLeft = this.velX < 0;

				return;

			}

			// A shot costs 3 points, so 9 points last three shots.
			if(hitter.type == 6)
			{
				this.hitPoints -= 3;
			}

			if(this.hitPoints <= 0)
			{

				this.phase = 0;
				this.hitPoints = 0;
				this.velY = 0;
				this.accelY = 0;

			}
			else if(hitter.type == 6 && this.parent == null)
			{

				// A living, uncarried hero hit by a shot flinches. States 0..5 go to 21 and
				// remember a state to resume, 0 for states 4 and 5. States 33..37 go to 38,
				// remembering 33 for 37. State 20 played forward turns toward the shooter and
				// stands.
				if(!(this.state <= 3 || this.state == 5 || this.state == 4))
				{

					if((this.state > 33 && this.state <= 37) || (this.state == 33 && !this.reverse))
					{

						this.lastState = this.state;

						if(this.state == 37)
						{
							this.lastState = 33;
						}

						setAction(38);
					}
					else if(this.state == 20 && !this.reverse)
					{
						this.facingLeft = hitter.posX < this.posX;
						setAction(0);
					}

				}
				else
				{

					this.lastState = this.state;

					if(this.state > 3)
					{
						this.lastState = 0;
					}

					setAction(21);

				}

			}

			if(canvas.bonusActive)
			{
				this.hitPoints = 9;
			}

		}

		if(this.type == 1 && this.state <= 1)
		{
			canvas.savedFlagsCopy[this.slot] = 1;
			setState(2, 0, (byte) 2);
		}
		else if(this.type == 7 && (this.state == 4 || this.state == 5))
		{
			// An armed item goes to state 2 when hit by type 2, otherwise to 3, which updateItem
			// turns into 2 after lifting 10 px.
			setAction(hitter.type == 2 ? 2 : 3);
			canvas.savedFlagsCopy[this.slot] = 1;
			this.maxX = -48879;
		}
		else if(this.type == 0)
		{
			
			// A state-0 prop breaks (1) and forces a redraw. A state-4 prop that the main actor
			// rests on goes to 6 and starts its linked object extraData[2] in state 9. A state-16
			// prop enters phase 1 with the hitter as parent, and updateProp acts on it.
			if(this.state == 0)
			{
				
				setAction(1);
				canvas.savedFlagsCopy[this.slot] = 1;
				canvas.playSound(19);
				canvas.viewDirty = true;
				canvas.alwaysDraw = false;
				return;
				
			}
			
			if(this.state == 4 && canvas.mainActor.parent == this)
			{
				
				setState(6, 0, (byte) 2);
				
				if(this.extraData[2] >= 0)
				{
					canvas.objects[this.extraData[2]].setState(9, 0, (byte) 2);
					canvas.savedFlagsCopy[this.slot] = 1;
				}
				
				canvas.mainActor.parent = this;
				return;
				
			}
			
			if(this.state == 16 && this.phase == 0 && canvas.mainActor.parent == this)
			{
				this.phase = 1;
				this.stateTimer = 0;
				this.parent = hitter;
				canvas.mainActor.phase = 8;
				hitter.setAction(2);
				canvas.mainActor.parent = this;
			}
			
		}
		else if(this.type == 5 && this.hitPoints > 0)
		{

			// Guards lose one point, or two on difficulty 0. An explosion kills outright, except
			// that a boss dies only from one behind it. A shot from hero states 36 and 3 kills
			// when its point lies within 8 px below the guard's top.
			this.hitPoints--;

			if(this.hitPoints > 0 && canvas.difficulty == 0)
			{
				this.hitPoints--;
			}
			
			if((hitter.type == 7 && (!this.isBoss || (this.posX > hitter.posX) ^ this.facingLeft)) || ((canvas.hero.state == 36 || canvas.hero.state == 3) && hitter.targetY <= this.posY + (this.bounds[1] + 8 << 8)))
			{
				this.hitPoints = 0;
			}
			
			if(this == canvas.hero.parent)
			{
				return;
			}
			
			if(this.hitPoints > 0)
			{
				canvas.onPlayerHit();
				setAction(9);
			}
			else
			{
				
				// A killed guard ends up facing away from the hitter and falls (10).
				if((this.posX < hitter.posX) ^ this.facingLeft)
				{
					this.facingLeft = !this.facingLeft;
				}
				
				setAction(10);
				
			}
			
		}
		else if(this.type == 2 && !this.frozen)
		{
			steer(true);
		}

	}


	/**
	 * Event 0 comes from alertNearby, 5 from a state-10 prop switching sides, 6 from a hero attack
	 * or a falling guard, 7 from a turret beam, and 8 from a downed guard raising the alarm.
	 */
	protected final void onEvent(Actor hitter, int event)
	{

		if(this.type == 4)
		{

			if(event == 5)
			{

				// Event 5 swaps the hero's side and puts it back at the X saved in pushTimer.
				// Joining the team makes the hero visible and rechecks walls, and the event is
				// passed to its parent.
				this.maxX = 0;

				this.team = !this.team;
				this.posX = pushTimer;

				if(this.team)
				{
					this.onScreen = true;
					canvas.hudFlags |= 32;
					canvas.paletteIndex[4] = 2;
					moveHoriz(-11, false);
					moveHoriz(1, false);
				}

				if(this.parent != null)
				{
					this.parent.onEvent(hitter, 5);
				}

			}

			if(event == 7 && !canvas.bonusActive)
			{
				this.hitPoints = 0;
			}

		}

		if(this.type == 2 && this.state != 1)
		{
			if(event == 7)
			{
				steer(true);
				return;
			}
		}
		else if(this.type == 5 && this.active)
		{

			if(this.hitPoints <= 0 && this != canvas.hero.parent)
			{
				return;
			}

			if(event == 5)
			{

				this.team = !this.team;

				if(this != canvas.hero.parent)
				{
					faceTarget(canvas.mainActor.posX);
					setState(7, 0, (byte) 2);
				}

				return;

			}
			
			if(this == canvas.hero.parent)
			{
				return;
			}
			
			// Noise is ignored during a shake or when it comes from the guard itself. Unless the
			// guard was already alerted it shows an effect; the 50-update cooldown restarts and
			// the noise X is remembered. A guard in states 0..5 turns toward the noise, leaving
			// state 5 for 4.
			if(event == 0)
			{
				if(canvas.shakeTimer > 0 || hitter == this)
				{
					return;
				}

				if(this.cooldown == 0)
				{
					spawn(8, 3, 0);
				}
				this.cooldown = 50;
				this.lastX = hitter.posX;

				if(hitter.type == 7 && hitter.state == 2)
				{
					canvas.onPlayerHit();
				}

				if(this.state <= 5)
				{

					if(this.state > 4)
						setAction(4);
					faceTarget(hitter.posX);
					return;

				}

			}
			else if(event == 8)
			{

				// A guard that can see the alarm raiser is alerted and, if past state 1 or within
				// 16 px, reports the player.
				if(canSee(hitter))
				{

					if(this.cooldown == 0)
					{
						spawn(8, 3, 0);
					}
					this.lastX = hitter.posX;
					this.cooldown = 50;

					if(this.state > 1 || Math.abs(this.posX - hitter.posX) <= 4096)
					{

						if(canvas.shakeTimer == 0)
							spawn(8, 2, 0);

						canvas.onPlayerHit();
						return;

					}

				}

			}
			else if(event == 6)
			{

				// A boss facing a hero in state 8 head-on is pushed back: reversed state 0 at four
				// times the table speed, or held when facingBlocked. Any other guard dies, moves 4
				// px the way it faces and falls. It takes the hero's facing unless the attack is
				// state 15, which also stops it sliding.
				if(this.isBoss && this.facingLeft != hitter.facingLeft && hitter.state == 8)
				{
					setState(0, 0, (byte) 1);
					this.velX *= facingBlocked() ? 0 : -4;
					this.fleeing = true;
					canvas.onPlayerHit();
					return;
				}

				this.hitPoints = 0;

				if(this.facingLeft)
				{
					this.posX -= 1024;
				}
				else
				{
					this.posX += 1024;
				}

				if(hitter.state != 15)
				{
					this.facingLeft = hitter.facingLeft;
				}

				setAction(10);

				if(hitter.state == 15)
				{
					this.velX = 0;
				}

			}

		}

	}


	/**
	 * Kinds 1 and 5 block every actor; kind 9 blocks only team actors.
	 */
	final boolean isSolid(int kind)
	{

		if(kind == 1 || kind == 5 || (this.team && kind == 9))
		{
			return true;
		}

		return false;

	}


	/**
	 * Kinds 0, 3, 6 and 8 are open, and kind 9 only off the team. Kind 2 is neither solid nor open
	 * to these two tests.
	 */
	final boolean isPassable(int kind)
	{

		if(kind == 0 || kind == 6 || kind == 8 || kind == 3 || (kind == 9 && !this.team))
		{
			return true;
		}

		return false;

	}


	/**
	 * Tests the cell past the leading edge in the row of the pixel below the position. It is true
	 * when that cell is open, or is the top of a kind-2 column, and the dir - 1 cells below are
	 * open. The hero also needs the cell above to be open. State steps is entered when it is not
	 * negative.
	 */
	final boolean canMove(int dir, int steps)
	{

		int edgeX;
		int px = this.posX >> 8;
		int py = (this.posY >> 8) + 1;

		if(this.facingLeft)
		{
			edgeX = px + (this.bounds[0] - 1);
		}
		else
		{
			edgeX = px + (this.bounds[2] + 1);
		}

		int cellX = edgeX / 8;
		int cellY = py / 8;

		int kind = canvas.tileKind(cellX, cellY);

		if(this.type == 4 && !isPassable(canvas.tileKind(cellX, cellY - 1)))
		{
			return false;
		}

		if(!isPassable(kind) && (kind != 2 || canvas.tileKind(cellX, cellY - 1) != 2))
		{
			return false;
		}

		for(int k = 1; k < dir; k++)
		{
			if(!isPassable(canvas.tileKind(cellX, cellY + k)))
			{
				return false;
			}
		}

		// Facing right, the target is one pixel before the cell; facing left, it is the cell's
		// right boundary: cell 10 gives 79 or 88 px.
		this.targetX = cellX * 8 << 8;

		if(this.facingLeft)
		{
			this.targetX += 2048;
		}
		else
		{
			this.targetX -= 256;
		}

		this.targetY = cellY * 8 << 8;

		if(steps >= 0)
			setState(steps, 0, (byte) 2);

		return true;

	}


	// Integer approximation of the length of (dx, dy)
	static final int approxDist(int dx, int dy)
	{

		// The result is about dx + dy - 5/8 of the shorter side: (300, 400) gives 700 - 150 - 75 +
		// 37 = 512, against a true 500.
		if(dx < 0)
		{
			dx = -dx;
		}

		if(dy < 0)
		{
			dy = -dy;
		}

		int small = dx;
		if(dy < dx)
			small = dy;

		return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);

	}


	/**
	 * Sends event 0 to every on-screen guard within level² × 6 px: level 2 reaches 24 px and level
	 * 4 96 px. canvas.wipeHeight keeps the current level, so lower levels are ignored, and a
	 * repeat of the same level within 4 frames is dropped. Difficulty 1 and up widens only the
	 * radius.
	 */
	final void alertNearby(int level)
	{

		if(level > 4 || level < canvas.wipeHeight)
		{
			return;
		}

		if(canvas.frame - canvas.waitUntil < 4 && level == canvas.wipeHeight)
		{
			return;
		}

		canvas.wipeHeight = level;

		if(canvas.difficulty >= 1)
		{
			level++;
		}

		canvas.waitUntil = canvas.frame;

		for(int i = canvas.typeStart[5]; i < canvas.typeStart[6]; i++)
		{

			if(canvas.objects[i] == null || !canvas.objects[i].isOnScreen())
			{
				continue;
			}

			if(approxDist(this.posX - canvas.objects[i].posX, this.posY - canvas.objects[i].posY) <= level * level * 1536)
			{
				canvas.objects[i].onEvent(this, 0);
			}

		}

	}


	/**
	 * Gives up unless a cell 3 px left or right is open, or the actor stands on top of a kind-2
	 * column. When the cell under the trailing box edge is solid or kind 2, the box is pulled back
	 * so its leading edge sits at that cell's boundary, and forward enters state 23. Otherwise
	 * forward enters state 31, placed by the second box at the edge, with targetY one pixel above
	 * the row.
	 */
	final boolean snapToLedge(boolean forward)
	{

		int cx;
		int px = cx = this.posX >> 8;
		int cy = ((this.posY >> 8) + 1) / 8;

		int kind = canvas.tileKind(cx / 8, cy);

		if(!isPassable(canvas.tileKind((px + 2 + 1) / 8, cy)) && !isPassable(canvas.tileKind((px - 2 - 1) / 8, cy)) && (kind != 2 || canvas.tileKind(cx / 8, cy - 1) != 2))
		{
			return false;
		}

		int cellR;
		int kindR = canvas.tileKind(cellR = (px + this.bounds[0]) / 8, cy);
		int solidR = !isSolid(kindR) && kindR != 2 ? 0 : 1;

		int cellL;
		int kindL = canvas.tileKind(cellL = (px + this.bounds[2]) / 8, cy);
		int solidL = !isSolid(kindL) && kindL != 2 ? 0 : 1;

		int rightX = (cellR + 1) * 2048;
		int leftX = cellL * 2048;
		this.targetY = cy * 2048 - 256;

		if(this.facingLeft)
		{

			if(solidL != 0)
			{

				this.posX = leftX - (this.bounds[0] << 8);

				if(forward)
					setState(23, 0, (byte) 2);

				return true;

			}
			else if(!forward)
			{
				return false;
			}

			setAction(31);

			this.posX = rightX - (this.boundsAlt[0] << 8);
			this.posY = this.targetY - (this.boundsAlt[1] << 8);
			this.targetX = rightX;

			return true;

		}
		else if(solidR != 0)
		{

			this.posX = rightX - (this.bounds[2] << 8);

			if(forward)
				setState(23, 0, (byte) 2);

			return true;

		}
		else if(!forward)
		{
			return false;
		}

		setAction(31);

		this.posX = leftX - (this.boundsAlt[0] << 8);
		this.posY = this.targetY - (this.boundsAlt[1] << 8);
		this.targetX = leftX;

		return true;

	}


	/**
	 * Drives a type-2 actor. Docked (state 1) it attaches and releases the hero; otherwise it
	 * moves by input with acceleration, damping and speed caps. A crash spawns an explosion,
	 * freezes it and starts an 8-update countdown; at the end it returns home and gives control
	 * back to the hero. A crash is forced, a fast tile hit, or contact with a living guard, a
	 * state-4 or state-16 prop, or an active turret.
	 */
	public final void steer(boolean forced)
	{

		// The top 8 px of the world is a limit; reaching it while rising faster than 2 px per
		// frame counts as a crash.
		if(this.posY < 2048)
		{
			this.posY = 2048;
			if(this.velY < -512)
				forced = true;
		}

		if(this.phase > 0)
		{

			this.velY = 0;
			this.velX = 0;

			// At the last count it docks again at home with its animation held. It stays only if
			// its parent is not a prop or a state-4 prop still exists. Otherwise it is flagged as
			// used and a state-3 prop is unfrozen, except on level 6. The camera then goes back to
			// the hero.
			if(this.phase-- == 1)
			{

				setState(1, 0, (byte) 4);

				this.active = this.parent == null || this.parent.type != 0 || findInGroup(0, 4, -1) != null;

				if(!this.active)
				{

					canvas.savedFlagsCopy[this.slot] = 1;

					Actor prop;

					if((prop = findInGroup(0, 3, -1)) != null && canvas.level != 6)
					{
						prop.frozen = false;
						canvas.savedFlagsCopy[prop.slot] = 1;
					}

				}

				this.posX = this.targetX;
				this.posY = this.targetY;

				this.parent = null;
				canvas.hero.parent = null;

				canvas.mainActor = canvas.hero;
				this.frozen = false;
				canvas.cameraMode = 0;

			}

			return;

		}

		this.onScreen = canvas.canStep(this);

		if(this.state == 1)
		{

			// At frame 0 with the animation held, a touching hero with no parent starts the
			// docking animation and becomes attached. Away from frame 0, a hero who leaves makes
			// it play back from the end and is released. A finished animation is held again.
			boolean touching = touchesBox(canvas.hero);

			if(this.frameTimer < 0)
			{

				if(this.frameIndex == 0)
				{
					if(touching && canvas.hero.parent == null)
					{
						setState(1, 0, (byte) 2);
						canvas.hero.parent = this;
						return;
					}
				}
				else if(!touching)
				{

					setState(1, -1, (byte) 3);

					if(canvas.hero.parent == this)
					{
						canvas.hero.parent = null;
						return;
					}

				}

			}
			else if(this.animEnded)
			{
				this.frameTimer = -1;
			}

			return;

		}

		Actor obstacle = null;

		if(!forced)
		{

			int action = 0;

			// Codes 256 and 1024 accelerate by 85 (1/3 px per frame²). With neither held, speed
			// above 1 px per frame loses an eighth each frame. X speed is capped at 1365, about
			// 5.3 px per frame.
			if(canvas.isHeld(256))
			{
				this.accelX = -0x55;
			}
			else if(canvas.isHeld(1024))
			{
				this.accelX = 0x55;
			}
			else if(this.velX < -256 || this.velX > 256)
			{
				this.accelX = -this.velX >> 3;
			}

			if(this.velX > 1365)
			{
				this.velX = 1365;
			}
			if(this.velX < -1365)
			{
				this.velX = -1365;
			}

			// Code 576 climbs with action 2 and 4096 descends. With neither, slow motion gets 128
			// of gravity and faster motion loses an eighth. Y speed is capped at 4 px per frame.
			if(canvas.isHeld(576))
			{
				action = 2;
				this.accelY = -0x80;
			}
			else if(canvas.isHeld(4096))
			{
				this.accelY = 0x80;
			}
			else if(this.velY >= -256 && this.velY <= 256)
			{
				this.accelY = 0x80;
			}
			else
			{
				this.accelY = -this.velY >> 3;
			}

			if(this.velY > 1024)
			{
				this.velY = 1024;
			}
			if(this.velY < -1024)
			{
				this.velY = -1024;
			}

			// The action changes only after the current animation ends; setAction clears velocity,
			// so it is saved and restored around the call.
			if(this.state != action && this.animEnded)
			{

				int savedVelX = this.velX;
				int savedVelY = this.velY;

				setAction(action);

				this.velX = savedVelX;
				this.velY = savedVelY;

			}

			// A slow contact with a wall or ceiling (up to 682 sideways or 512 upward) bounces the
			// actor back by that amount, and a faster one crashes. A floor stops it, and landing
			// faster than 2 px per frame crashes.
			if(this.velX < 0 && isSolid(this.wallLeftHit))
			{

				forced = this.velX < -682;

				this.velX = 0;

				if(!forced)
				{
					this.posX += 682;
				}

			}

			if(this.velX > 0 && isSolid(this.wallRightHit))
			{

				forced = this.velX > 682;

				this.velX = 0;

				if(!forced)
				{
					this.posX -= 682;
				}

			}

			if(this.velY < 0 && isSolid(this.ceilingHit))
			{

				forced = -this.velY > 512;

				this.velY = 0;

				if(!forced)
				{
					this.posY += 512;
				}

			}

			if(this.velY > 0 && isSolid(this.floorHit))
			{

				forced = this.velY > 512;

				this.velY = 0;
				this.velX = 0;
				this.accelX = 0;

			}

			if(!forced)
			{

				for(int i = 0; i < canvas.objectCount; i++)
				{

					if((obstacle = canvas.objects[i]) == null || !((obstacle.type == 5 && obstacle.hitPoints > 0) || (obstacle.type == 0 && (obstacle.state == 4 || obstacle.state == 16)) || (obstacle.type == 1 && obstacle.state <= 1)) || !touchesBox(obstacle))
					{
						continue;
					}

					forced = true;
					break;

				}

			}

		}

		if(forced)
		{

			// The explosion is a type-7 item put straight into state 2 at the actor's position.
			Actor explosion = spawn(7, 1, 0);
			if(explosion != null)
			{
				explosion.parent = this;
				explosion.setAction(2);

				explosion.posX = this.posX;
				explosion.posY = this.posY;
			}

			this.phase = 8;

			this.frozen = true;

			this.parent = obstacle;

		}

	}


	/**
	 * Group g fills objects[typeStart[g]] up to typeStart[g + 1]. stateMin < 0 matches
	 * any state, stateMax < 0 matches stateMin exactly, and otherwise the range is inclusive.
	 */
	static final Actor findInGroup(int group, int stateMin, int stateMax)
	{
		// Returns the first match in slot order, or null.
		Actor actor;

		for(int idx = canvas.typeStart[group]; idx < canvas.typeStart[group + 1]; idx++)
		{

			if((actor = canvas.objects[idx]) == null)
			{
				continue;
			}

			if(stateMin < 0 || actor.state == stateMin && stateMax < 0 || actor.state >= stateMin && actor.state <= stateMax)
			{
				return actor;
			}

		}
		return null;
	}


	/**
	 * Writes extraData[0] as the second map byte of each cell under the box, excluding the last
	 * pixel of the right and bottom edges. Cells with a negative tileIndex are skipped, and a
	 * redraw is requested when the actor is on screen.
	 */
	final void paintTiles()
	{
		
		int tileIdx;
		int bottom = ((this.posY >> 8) + this.bounds[3] - 1) / 8;
		int top = ((this.posY >> 8) + this.bounds[1]) / 8;
		int left = ((this.posX >> 8) + this.bounds[2] - 1) / 8;
		int right = ((this.posX >> 8) + this.bounds[0]) / 8;
		int cx;
		
		while(top <= bottom)
		{
			cx = right;
			while(cx <= left)
			{
				
				if((tileIdx = canvas.tileIndex(cx, top)) >= 0)
				{
					canvas.mapData[tileIdx + 1] = this.extraData[0];
				}
				cx++;
			}
			top++;
		}
		
		if(isOnScreen())
		{
			canvas.viewDirty = true;
		}
	}


	/**
	 * Marches toward (endX, endY) in steps of about 2 px, so a 512 px ray takes 256 steps. Returns
	 * the slot of the first actor in others whose box, with its bottom 1 px lower, holds the
	 * point; -1 for a solid tile or leaving the view; or -2 at the end. The last point is left in
	 * targetX/targetY.
	 */
	public final int sweep(int curX, int curY, int endX, int endY, Actor[] others, int otherCount)
	{
		int steps;
		int cellX, cellY, lastCellX, lastCellY;
		int stepX = 0, stepY = 0;
		int floorY;
		lastCellY = lastCellX = -1;
		int step;

		byte result = -2;

		steps = Math.max(Math.abs(endX - curX), Math.abs(endY - curY)) / 2 >> 8;
		// With cameraMode 0 the upper view limit is the top of the current 112 px band.
		floorY = canvas.cameraY;

		if(canvas.cameraMode == 0)
		{
			floorY -= floorY % 112;
		}

		if(steps > 0)
		{
			stepX = (endX - curX) / steps;
			stepY = (endY - curY) / steps;
		}

		step = 0;
		scan:
			while(step < steps)
			{
				curX += stepX;
				curY += stepY;

				cellX = (curX >> 8) / 8;
				cellY = (curY >> 8) / 8;

				// Tiles and the view are checked only when a new cell is entered; a type-1 state-3
				// beam ignores the view limit.
				if(cellX != lastCellX || cellY != lastCellY)
				{

					if(isSolid(canvas.tileKind(cellX, cellY)) || ((this.type != 1 || this.state != 3) && ((curX >> 8 <= canvas.cameraX || curX >> 8 >= canvas.cameraX + 128 || curY >> 8 <= floorY || curY >> 8 >= canvas.cameraY + 112))))
					{
						result = -1;
						break scan;
					}

					lastCellX = cellX;
					lastCellY = cellY;

				}

				int i = 0;

				while(i < otherCount)
				{

					Actor other = others[i];

					if(curX >= other.posX + (other.bounds[0] << 8) && curX <= other.posX + (other.bounds[2] << 8) && curY >= other.posY + (other.bounds[1] << 8) && curY <= other.posY + (other.bounds[3] + 1 << 8))
					{
						result = other.slot;
						break scan;
					}

					i++;
				}

				step++;
			}

		this.targetX = curX;
		this.targetY = curY;

		return result;

	}


	/**
	 * Casts a ray from the centre of the second box and returns the actor it hits, or null. Only
	 * the direction counts, and the ray is 512 px long: (4096, 0) ends at X + (4096 << 8) / 4096
	 * << 9 = X + 131072. With forced set, the targets are the main actor and the on-screen hero.
	 * Otherwise up to ten active, unfrozen, on-screen same-side guards, armed items and state-0
	 * props.
	 */
	public final Actor castHit(int dist, int dist2, boolean forced, int color)
	{

		if(dist == 0 && dist2 == 0)
		{
			return null;
		}

		Actor candidate;
		int hit;
		int count = 0;

		int fromX = this.posX + (this.boundsAlt[0] + this.boundsAlt[2] << 7);
		int fromY = this.posY + (this.boundsAlt[1] + this.boundsAlt[3] << 7);

		// A main actor that is on the team or frozen sends forced casts to the object list
		// instead.
		if(forced && !canvas.mainActor.team && !canvas.mainActor.frozen)
		{
			actorPool[count++] = canvas.mainActor;
			if(canvas.mainActor != canvas.hero && canvas.hero.isOnScreen())
			{
				actorPool[count++] = canvas.hero;
			}
		}
		else
		{
			for(int i = 0; i < canvas.objectCount; i++)
			{

				if((candidate = canvas.objects[i]) == null || !candidate.active || candidate.frozen || this.team != candidate.team || !candidate.isOnScreen() || !(candidate.type == 5 || (candidate.type == 7 && (candidate.state == 4 || candidate.state == 5)) || (candidate.type == 0 && candidate.state == 0)))
				{
					continue;
				}

				actorPool[count++] = candidate;

				if(count < 10)
				{
					continue;
				}

				break;
			}
		}

		int len = approxDist(dist, dist2);

		// The line is drawn only when the ray was stopped and color is not negative.
		if((hit = sweep(fromX, fromY, fromX + ((dist << 8) / len << 9), fromY + ((dist2 << 8) / len << 9), actorPool, count)) != -2 && color >= 0)
		{
			canvas.addLine((fromX >> 8) - canvas.cameraX, (fromY >> 8) - canvas.cameraY, (this.targetX >> 8) - canvas.cameraX, (this.targetY >> 8) - canvas.cameraY, color);
		}

		if(hit >= 0)
		{
			return canvas.objects[hit];
		}

		return null;

	}


	// Parabolic sine (axis 1) or cosine (axis 0) of an angle in degrees, scaled by 8100
	public static final int cosScaled(int axis, int angle)
	{

		// Returns 90² - a², where a is the angle's distance from 0° on axis 1 or from 90° on axis
		// 0; the sign comes from the half-turn and quadrant. Angle 90 gives 0 on axis 1 and 8100
		// on axis 0, and angle 30 gives 7200 and 4500.
		int sign = 1;

		for(; angle > 360; angle -= 360)
		{
		}

		if(angle >= 180)
		{
			angle -= 180;
			sign = -1;
		}

		if(angle > 90)
		{
			angle = 180 - angle;
			if(axis == 1)
				sign *= -1;
		}

		if(axis == 0)
		{
			angle = 90 - angle;
		}

		return sign * (90 * 90 - angle * angle);

	}


	/**
	 * State 0 watches ahead with a forced one-pixel-direction ray, state 1 turns around, and state
	 * 3 sweeps rotating beams.
	 */
	public final void updateTurret()
	{

		if(this.state == 0)
		{

			// With extraData[2] 0 the watch cycles over extraData[0] + extraData[1] + 1 updates
			// and is active for the first extraData[1] + 1 of them, or always during a shake.
			// Values 20 and 10 give a 31-update cycle that is quiet from 11 to 30.
			this.phase++;

			if(this.extraData[2] == 0)
			{

				if(this.phase > this.extraData[0] + this.extraData[1])
				{
					this.phase = 0;
				}

				if(canvas.shakeTimer == 0 && this.phase > this.extraData[1])
				{
					return;
				}

			}

			// When the ray hits nothing, a turret with extraData[2] set turns every extraData[2]
			// updates. A hit reports the player, and every third phase fires a state-1 shot.
			if(castHit(this.facingLeft ? -256 : 256, 0, true, 16711680) == null)
			{
				if(this.extraData[2] != 0 && tick(this.extraData[2]))
				{
					setAction(1);
				}
				return;
			}

			canvas.onPlayerHit();

			if(this.phase % 3 == 0)
			{
				spawn(6, 1, 0);
			}

		}
		else if(this.state == 1)
		{

			if(this.animEnded)
			{
				this.facingLeft = !this.facingLeft;
				setAction(0);
			}

		}
		else if(this.state == 3)
		{

			if(this.extraData[3] <= 0)
			{
				return;
			}

			// Spreads extraData[3] beams 360 / n degrees apart from spin and sends event 7 to each
			// actor hit. spin then moves by extraData[2] degrees and is wrapped once into 0..359.
			int step = 360 / this.extraData[3];

			for(int i = 0; i < this.extraData[3]; i++)
			{

				Actor hit;

				if((hit = castHit(cosScaled(1, this.spin + step * i) << 8, -cosScaled(0, this.spin + step * i) << 8, true, 16744448)) != null)
				{
					hit.onEvent(this, 7);
				}

			}

			this.spin += this.extraData[2];

			if(this.spin < 0)
				this.spin += 360;
			if(this.spin >= 360)
				this.spin -= 360;

		}

	}


	/**
	 * Frees the slot in canvas.objects and drops the boxes, extra data and parent; the box tests
	 * cannot run on the actor afterwards.
	 */
	protected final void deactivate()
	{

		this.bounds = null;
		this.boundsAlt = null;
		this.extraData = null;

		this.parent = null;

		canvas.objects[this.slot] = null;

	}


	/**
	 * Line of sight from an eye 2 px below this box's top. It fails for a frozen target, for the
	 * hero in state 20 or when canStep is false for an other-side target, and for an off-screen
	 * target seen by a guard outside a shake. It also fails for a target behind, or when this
	 * actor is off screen. Outside a shake both must share a 128 px screen column, and the target
	 * must not be in a lower 112 px band.
	 */
	public final boolean canSee(Actor other)
	{

		if(other.frozen || (other == canvas.hero && (canvas.hero.state == 20 || (other.team != this.team && !canvas.canStep(other)))) || (!other.onScreen && canvas.shakeTimer == 0 && this.type == 5) || (this.posX > other.posX && !this.facingLeft) || (this.posX < other.posX && this.facingLeft) || !isOnScreen())
		{
			return false;
		}

		if(canvas.shakeTimer == 0 && (((this.posX >> 8) / 128 != (other.posX >> 8) / 128) || ((this.posY >> 8) / 112 < (other.posY >> 8) / 112)))
		{
			return false;
		}

		int dx;

		if((dx = other.posX + (other.bounds[4] << 8) - this.posX) < 0)
		{
			dx = -dx;
		}

		// Samples the target every 2 px down its box. A sample counts if it is within 4 px of eye
		// level or |dy| is at most four times dx, and the path to it is clear. turnDir is the sign
		// of 3 × dy / dx, so it is ±1 only when |dy| is at least dx / 3, and 0 at eye level.
		for(int yy = other.bounds[1] + 2; yy < other.bounds[3]; yy += 2)
		{

			int dy;
			boolean eyeLevel;

			if((eyeLevel = Math.abs(dy = other.posY + (yy << 8) - (this.posY + (this.bounds[1] + 2 << 8))) < 1024) || Math.abs(dy) <= dx << 2)
			{

				if(sweep(this.posX + (this.facingLeft ? -512 : 512), this.posY + (this.bounds[1] + 2 << 8), other.posX + (other.bounds[4] << 8), other.posY + (yy << 8), null, 0) == -2)
				{

					if(dx > 0)
					{

						this.turnDir = 3 * dy / dx;

						if(this.turnDir < 0)
						{
							this.turnDir = -1;
						}
						else if(this.turnDir > 0)
						{
							this.turnDir = 1;
						}

						if(eyeLevel)
						{
							this.turnDir = 0;
						}

					}

					return true;
				}

			}

		}
		return false;

	}


	/**
	 * Runs one guard update. Living guards first react to hero attacks and to canvas state 20,
	 * walkers turn at walls and edges, and watchers look for the main actor; then the switch runs
	 * the state. Afterwards dead guards are counted once and flagged, living ones vanish once
	 * lastSpawn exists, and the alert clears when the cooldown runs out.
	 */
	public final void updateEnemy()
	{

		if(this.cooldown > 0)
		{
			this.cooldown--;
		}

		if(this.hitPoints > 0)
		{

			if(canvas.state == 20)
			{
				setAction(4);
				return;
			}

			if(canvas.hero.state != 16 && canvas.hero.state != 14)
			{
				// A hero in state 8, 15 or 23 whose second box touches the guard attacks it (event
				// 6). For states 15 and 23 the hero's minX must be less than 8 px below the
				// guard's top. A touching hero in state 14 or 16 makes the guard turn and enter
				// state 19.
				if((canvas.hero.state == 8 || canvas.hero.state == 15 || canvas.hero.state == 23) && touches(canvas.hero) && (canvas.hero.state == 8 || canvas.hero.minX - this.posY >> 8 < this.bounds[1] + 8))
				{
					onEvent(canvas.hero, 6);
					return;
				}
			}
			else if(touches(canvas.hero))
			{
				setAction(19);
				this.facingLeft = !this.facingLeft;
				return;
			}

		}

		boolean foundFlag = false;

		// A guard posted at 5 with extraData[4] 1, off the team and below state 5, goes to look
		// for a state-10 prop when there is no shake.
		if(this.lastState == 5 && canvas.shakeTimer == 0 && this.frameTimer != -1 && this.state <= 4 && !this.team && this.extraData[4] == 1)
		{
			this.cooldown = 50;
			this.fleeing = true;
			findNearest();
			foundFlag = true;
		}

		if(this.state <= 1)
		{

			// A walker meeting a wall or open floor ahead waits (2) if alerted, and otherwise
			// turns (3). A waiting guard stays until the hero is more than 12 px away. A reversed
			// walker stops when it no longer faces the hero or facingBlocked, and aims again once
			// the hero is 12 px away.
			if((this.velX > 0 && isSolid(this.wallRightHit)) || (this.velX < 0 && isSolid(this.wallLeftHit)) || canMove(0, -1))
			{
				setAction(this.fleeing ? 2 : 3);
				this.waiting = false;
				return;
			}
			
			if(this.waiting)
			{

				if(Math.abs(this.posX - canvas.hero.posX) > 3072)
				{
					setAction(3);
					this.waiting = false;
				}

				return;

			}
			
			if(this.reverse)
			{

				if((this.facingLeft ^ this.posX > canvas.hero.posX) || facingBlocked())
				{
					setAction(2);
					return;
				}
				
				if(Math.abs(this.posX - canvas.hero.posX) > 3072)
				{
					setState(7 + this.turnDir, 0, (byte) 2);
				}

				return;

			}

		}

		if(this.state < 5)
		{

			// Outside a shake, once the cooldown is 0, an alerted guard shows an effect and the
			// noise spot is forgotten.
			if(this.hitPoints <= 0 || this.frameTimer == -1)
				return;
			
			if(canvas.shakeTimer == 0 && this.cooldown == 0)
			{
				if(this.fleeing)
					spawn(8, 0, 0);
				this.lastX = 0;
			}

			// Seeing the main actor alerts the guard and reports the player. If the main actor is
			// on the guard's side the guard aims at once; otherwise it heads for a state-10 prop
			// and continues only while walking (1).
			if(canSee(canvas.mainActor))
			{

				this.fleeing = true;

				canvas.onPlayerHit();

				if(this.team == canvas.mainActor.team)
				{

					if(canvas.shakeTimer == 0)
						spawn(8, 2, 0);

					setState(7 + this.turnDir, 0, (byte) 2);
					return;

				}

				findNearest();

				if(this.state != 1)
					return;

			}

		}

		switch(this.state)
		{

		case 0:

			// Patrol: an alerted guard walks to a prop, a shake makes it aim, and reaching the
			// patrol bound it faces, or coming within 16 px of the remembered noise, makes it
			// wait.
			if(this.fleeing)
			{
				setAction(1);
				break;
			}

			if(canvas.shakeTimer > 0)
			{
				setState(7, 0, (byte) 2);
				break;
			}

			if(this.facingLeft ? this.posX <= this.minX : this.posX >= this.maxX)
			{
				setAction(2);
				break;
			}

			if(this.lastX > 0 && Math.abs(this.posX - this.lastX) < 4096)
			{
				setAction(2);
			}

			break;

		case 1:

			// A calm guard goes back to patrol. Without a prop parent, or on the main actor's side
			// outside the post-5 rule, it only waits once it faces away. Otherwise it faces the
			// prop. When less than one frame's step remains and the prop is free, it takes the
			// prop, starts the prop's state 10 and waits with its animation held.
			if(!this.fleeing)
			{
				setAction(0);
				break;
			}

			if((this.team == canvas.mainActor.team && !foundFlag) || this.parent == null)
			{
				if(this.posX > canvas.mainActor.posX ^ this.facingLeft)
				{
					setAction(2);
				}
				break;
			}

			faceTarget(this.parent.posX);

			if(this.parent.parent == null && (this.parent.posX - this.posX) / this.velX == 0)
			{
				this.parent.parent = this;
				this.parent.setAction(10);
				setState(2, 0, (byte) 4);
			}

			break;

		case 2:
		{

			// Waits extraData[3] ticks, two thirds of that on difficulty 1 and up and double while
			// alerted: 30 becomes 20, then 40. Outside a shake it then turns. In a shake it faces
			// the main actor, aims on touching the hero, and returns to its post when time runs
			// out with no ledge just ahead, or at once when posted at 4.
			int waitCount = this.extraData[3];

			if(canvas.difficulty >= 1)
			{
				waitCount = waitCount * 2 / 3;
			}

			if(this.fleeing)
			{
				waitCount *= 2;
			}

			if(canvas.shakeTimer == 0)
			{
				if(tick(waitCount))
				{
					this.fleeing = false;
					setAction(3);
				}
				break;
			}

			faceTarget(canvas.mainActor.posX);

			if(canvas.hero.state != 20 && touchesBox(canvas.hero))
			{
				setState(7, 0, (byte) 2);
			}

			if((tick(waitCount) && !findLedge(1, 0, 1)) || this.lastState == 4)
			{
				returnToPost();
			}

			break;
		}

		case 3:

			if(this.animEnded)
			{
				this.facingLeft = !this.facingLeft;
				returnToPost();
			}

			break;

		case 4:

			if(canvas.shakeTimer > 0)
			{
				setState(7, 0, (byte) 2);
				break;
			}

			// A calm guard posted at 5 goes back to that post after about 50 updates. Otherwise it
			// turns every extraData[3] ticks, or with 0 as soon as it faces away from its post
			// facing. An alerted guard faces the noise spot or the main actor.
			if(!this.fleeing && this.cooldown <= 0)
			{

				if(this.lastState == 5 && this.spin++ > 50)
				{
					this.facingLeft = this.prevFacing;
					setAction(5);
					this.spin = 0;
					break;
				}

				if((this.extraData[3] > 0 && tick(this.extraData[3])) || (this.extraData[3] == 0 && this.facingLeft != this.prevFacing && this.cooldown == 0))
				{
					setAction(3);
				}

				break;

			}

			faceTarget(this.lastX > 0 ? this.lastX : canvas.mainActor.posX);

			break;

		case 5:

			if(canvas.shakeTimer > 0)
			{
				setAction(4);
				break;
			}

			// Post 5 shows an effect every 20 updates and stands (4) during a shake.
			if(tick(20))
			{
				spawn(8, 1, 0);
			}

			break;

		case 6:
		case 7:
		case 8:
		{

			boolean seen;

			// Having lost the main actor during a shake, it keeps searching and turns every slot %
			// 5 + 8 ticks (11 for slot 13), unless it is an alerted patroller without open floor
			// ahead. Otherwise it shows an effect and returns to its post.
			if(!(seen = canSee(canvas.mainActor)) && (canvas.hero.state == 20 || !touchesBox(canvas.mainActor)))
			{

				if(canvas.shakeTimer != 0 && (this.lastState != 0 || !this.fleeing || canMove(0, -1)))
				{
					if(tick(this.slot % 5 + 8))
					{
						setFacing(!this.facingLeft);
					}
					break;
				}

				spawn(8, 3, 0);
				returnToPost();
				break;

			}

			this.fleeing = true;

			canvas.onPlayerHit();

			if(this.team != canvas.mainActor.team)
			{
				findNearest();
				break;
			}

			// A hero within 8 px of the guard's centre makes it back off. If a wall, a point
			// within 8 px of the screen side behind, or facingBlocked stops it, it waits;
			// otherwise it walks reversed from the last frame with velocity negated.
			if(Math.abs(canvas.hero.posX + (canvas.hero.bounds[4] << 8) - this.posX) <= 2048)
			{

				if((this.facingLeft && (isSolid(this.wallRightHit) || this.posX >> 8 > canvas.cameraX + 128 - 8)) || (!this.facingLeft && (isSolid(this.wallLeftHit) || this.posX >> 8 < canvas.cameraX + 8)) || facingBlocked())
				{
					this.waiting = true;
					setAction(1);
					break;
				}

				setState(1, -1, (byte) 1);
				this.velX = -this.velX;
				break;

			}

			if(!seen)
			{
				faceTarget(canvas.mainActor.posX);
				break;
			}

			// At frame 2 shots are 10 ticks apart. The guard holds fire while the main actor
			// carries a living guard facing the same way as it. Firing restarts at frame 1, where
			// a shot of state turnDir + 1 spawns and is counted in scoreCounts[4].
			if(this.frameIndex == 2 && !tick(10))
			{
				break;
			}

			Actor held;

			if((held = canvas.mainActor.parent) != null && held.type == 5 && held.hitPoints > 0 && this.facingLeft == held.facingLeft)
			{
				setState(7 + this.turnDir, 1, (byte) 4);
				break;
			}

			setState(7 + this.turnDir, 1, (byte) 2);

			if(this.frameIndex == 1 && spawn(6, this.turnDir + 1, 0) != null)
			{
				canvas.scoreCounts[4]++;
			}

			break;
		}

		case 9:

			if(this.animEnded)
			{
				returnToPost();
			}

			break;

		case 10:

			// Plays a sound on the first frame. At the end it probes the floor once: on solid
			// ground it aligns and lies down (11), otherwise it keeps falling (12).
			if(this.frameIndex == 0)
			{
				canvas.playSound(22);
			}

			if(this.animEnded)
			{

				moveVert(2, true);

				this.hitPoints = 0;

				if(isSolid(this.floorHit))
				{
					snapToLedge(false);
					setAction(11);
					break;
				}
				
				setAction(12);

			}

			break;

		case 19:

			// After its animation the guard drops 8 px at the hero's X, turns and falls. Like a
			// lying guard (11) it then sends event 8 each update to every other living, active,
			// calm guard not posted at 5.
			if(this.animEnded)
			{

				this.posX = canvas.hero.posX;
				this.posY += 2048;
				this.floorHit = 0;

				setAction(12);

				this.facingLeft = !this.facingLeft;

			}

		case 11:

			for(int i = canvas.typeStart[5]; i < canvas.typeStart[6]; i++)
			{

				Actor guard;

				if((guard = canvas.objects[i]) != this && guard != null && guard.hitPoints > 0 && guard.active && !guard.fleeing && guard.state != 5)
				{
					guard.onEvent(this, 8);
				}

			}

			break;

		case 12:

			// On landing the guard dies, with a sound if it was alive, aligns to edges on both
			// sides, lies (13), and sends event 6 to each living guard under its box.
			if(isSolid(this.floorHit))
			{

				if(this.hitPoints > 0)
				{
					canvas.playSound(22);
				}

				this.hitPoints = 0;
				snapToLedge(false);
				this.facingLeft = !this.facingLeft;
				snapToLedge(false);
				this.facingLeft = !this.facingLeft;
				setAction(13);

				for(int i = canvas.typeStart[5]; i < canvas.typeStart[6]; i++)
				{

					Actor guard;

					if((guard = canvas.objects[i]) != null && guard != this && guard.hitPoints > 0 && guard.active && touchesBox(guard))
					{
						guard.onEvent(this, 6);
					}

				}

			}

			break;

		case 13:

			if(this.animEnded)
			{
				alertNearby(3);
				setAction(11);
			}

			break;

		case 16:

			// States 16 and 17 end in 14/15 by hit points or 11/15 by direction; state 18 releases
			// a shot of state 6, or 7 on the team, on frame 0 and dies.
			if(this.animEnded)
			{
				setState(this.hitPoints > 0 ? 14 : 15, -1, (byte) 4);
			}

			break;

		case 17:

			if(this.animEnded)
			{
				setAction(this.reverse ? 11 : 15);
			}

			break;

		case 18:

			if(this.frameIndex == 0)
			{
				canvas.playSound(22);
				spawn(6, this.team ? 7 : 6, 0);
				this.hitPoints = 0;
			}

			break;

		default:
			break;

		}

		if(this.hitPoints > 0)
		{

			if(lastSpawn != null)
			{
				this.active = false;
			}

		}
		else
		{

			// Counted once in scoreCounts[3]; lastState 11 marks this, and save writes it as the
			// state.
			if(this.lastState != 11)
			{
				canvas.scoreCounts[3]++;
				this.lastState = 11;
			}

			canvas.savedFlagsCopy[this.slot] = 1;

		}

		if(canvas.shakeTimer == 0 && this.cooldown == 0)
		{
			this.fleeing = false;
		}

	}


	final void faceTarget(int target)
	{

		if(this.posX != target)
			setFacing(this.posX > target);

	}


	/**
	 * Post 0 goes back to patrol, or waits when canMove finds open floor ahead; other posts stand
	 * (4).
	 */
	final void returnToPost()
	{

		setAction(this.lastState == 0 ? canMove(0, -1) ? 2 : 0 : 4);

	}


	/**
	 * Takes the nearest on-screen state-10 prop at exactly the same Y as parent. With none, it
	 * shows an effect and waits unless it is already waiting; with one, it faces the prop and
	 * walks unless a wall is ahead.
	 */
	final void findNearest()
	{

		Actor prop;

		this.parent = null;

		for(int i = canvas.typeStart[0]; i < canvas.typeStart[1]; i++)
		{

			if((prop = canvas.objects[i]) == null || prop.posY != this.posY || prop.state != 10 || !prop.isOnScreen())
			{
				continue;
			}

			if(this.parent == null || Math.abs(prop.posX - this.posX) < Math.abs(this.parent.posX - this.posX))
			{
				this.parent = prop;
			}

		}

		if(this.parent == null)
		{

			if(this.state != 2)
			{
				spawn(8, 3, 0);
				setAction(2);
				return;
			}

		}
		else
		{

			faceTarget(this.parent.posX);

			if(this.state != 1 && !isSolid(this.facingLeft ? this.wallLeftHit : this.wallRightHit))
			{
				setAction(1);
			}

		}

	}


	/**
	 * Runs canMove for the side behind by flipping the facing around it. targetX and targetY are
	 * overwritten.
	 */
	final boolean facingBlocked()
	{

		this.facingLeft = !this.facingLeft;

		boolean blocked = canMove(0, -1);

		this.facingLeft = !this.facingLeft;

		return blocked;

	}


	/**
	 * The box must overlap the 128 by 112 view at (canvas.cameraX, cameraY), edges inclusive.
	 */
	final boolean isOnScreen()
	{

		if(canvas.cameraX + 128 >= (this.posX >> 8) + this.bounds[0] && canvas.cameraY + 112 >= (this.posY >> 8) + this.bounds[1] && canvas.cameraX <= (this.posX >> 8) + this.bounds[2] && canvas.cameraY <= (this.posY >> 8) + this.bounds[3])
		{
			return true;
		}

		return false;

	}


	/**
	 * State 0 is armed, state 1 counts, state 2 is done, and states 3 and up wait for the exit
	 * condition.
	 */
	public final void updateTrigger()
	{

		if(this.state == 0)
		{

			// Fires on touching the hero while messages are enabled; extraData[3] 10 finishes at
			// once when there is no shake. With extraData[4] set, the hero is landed, set to stand
			// or crouch, stopped and held by maxX -48879. With extraData[5] set and a group-9
			// object in state 3..100, scene 4 is queued with the view centred on object
			// extraData[5] (its position less 64 by 56 px).
			if(canvas.messagesEnabled && touchesBox(canvas.hero))
			{

				setAction(this.state + 1);

				if(this.extraData[3] == 10 && canvas.shakeTimer <= 0)
				{
					this.hitPoints = 0;
					this.stateTimer = 0;
					setAction(this.state + 1);
					return;
				}

				canvas.showHint(this.extraData[1]);

				if(this.extraData[4] >= 0)
				{

					if(canvas.hero.state != 13)
					{
						canvas.hero.setAction(0);
						canvas.hero.attack();
						if(canvas.hero.canStand())
						{
							canvas.hero.setAction(0);
						}
						else
						{
							canvas.hero.setState(33, -1, (byte) 2);
						}
					}

					canvas.hero.velX = 0;
					canvas.hero.velY = 0;
					canvas.hero.maxX = -48879;

					return;

				}

				if(this.extraData[5] >= 0 && findInGroup(9, 3, 100) != null)
				{

					canvas.pendingScene = 4;

					if(this.extraData[5] >= 0)
					{
						Actor target;
						targetScreenX = ((target = canvas.objects[this.extraData[5]]).posX >> 8) - 64;
						targetScreenY = (target.posY >> 8) - 56;
						return;
					}

				}

			}

		}
		else if(this.state <= 1)
		{

			canvas.savedFlagsCopy[this.slot] = 1;

			// A held hero first needs key 1 << (extraData[4] + 4), 16 for 0, or the idle
			// message-27 condition; until then the count stays at 0. The key is then fed alone
			// into one hero update, and setting the count to 36 makes the tick below finish at
			// once.
			boolean waitingMessage = canvas.messageIndex == 27 && canvas.messageTimer <= 0 && canvas.shakeTimer <= 0;

			if(this.extraData[4] >= 0 && canvas.hero.maxX == -48879)
			{

				if(!canvas.isPressed(1 << this.extraData[4] + 4) && !waitingMessage)
				{
					this.stateTimer = 0;
				}
				else
				{
					canvas.resetInput();
					canvas.keysPressed = 1 << this.extraData[4] + 4;
					canvas.hero.maxX = 0;
					canvas.hero.update();
					canvas.resetInput();
					this.stateTimer = 36;
				}

			}

			if(tick(36))
			{
				this.hitPoints = 0;
				setAction(this.state + 1);
				return;
			}

		}
		else
		{

			if(this.state <= 2)
			{
				return;
			}

			// In state 3 and up, a trigger with extraData[3] 0 exits on touching the hero, and one
			// with 1 exits when scene 4 is pending. Canvas enters state 20, the timing is
			// recorded, negative view targets become 0, and the hero lands.
			if(this.state >= 3 && (this.extraData[3] == 0 && touchesBox(canvas.hero) || this.extraData[3] == 1 && canvas.pendingScene == 4))
			{

				exitCount = 0;
				this.active = false;

				canvas.state = 20;
				canvas.savedFrame = canvas.frame;
				canvas.lastTick = canvas.now;

				if(targetScreenX < 0)
				{
					targetScreenX = 0;
				}

				if(targetScreenY < 0)
				{
					targetScreenY = 0;
				}

				canvas.hero.attack();
				canvas.hero.setState(canvas.hero.state >= 33 ? 33 : 0, -1, (byte) 2);

			}

		}

	}


	/**
	 * States 12..15 are hidden unless messages are enabled and an actor other than the hero is the
	 * main actor.
	 */
	public final void updateProp()
	{

		if(this.state >= 12 && this.state <= 15)
		{
			this.frozen = !canvas.messagesEnabled || canvas.mainActor == canvas.hero;
			return;
		}

		switch(this.state)
		{

		case 0:

			return;

		case 1:

			if(this.animEnded)
			{
				setAction(2);
				return;
			}

			break;

		case 3:

			if(!this.frozen && canvas.hero.hitPoints > 0 && touchesBox(canvas.hero))
			{
				canvas.state = 14;
				return;
			}

			break;

		case 5:

			// A touching hero that is not in state 22 or 10 is converted to its foot point and
			// falls (23). pushTimer -48879 and a collapsed box then let updateHero move it down 8
			// px a frame until it leaves the view. Guards touching with extraData[2] of -1 or more
			// are removed.
			if(canvas.hero.state != 22 && canvas.hero.state != 10 && pushTimer != -48879 && touchesBox(canvas.hero))
			{

				canvas.hero.posX += canvas.hero.bounds[4] << 8;
				canvas.hero.posY += canvas.hero.bounds[3] << 8;

				canvas.hero.setState(23, -1, (byte) 2);

				canvas.hero.posX -= canvas.hero.bounds[4] << 8;
				canvas.hero.posY -= canvas.hero.bounds[3] << 8;

				pushTimer = -48879;

				canvas.hero.bounds[1] -= 32;
				canvas.hero.bounds[3] = canvas.hero.bounds[1];
				canvas.hero.bounds[5] = canvas.hero.bounds[1];

			}

			for(int i = canvas.typeStart[5]; i < canvas.typeStart[6]; i++)
			{

				Actor guard;

				if((guard = canvas.objects[i]) != null && guard.active && touchesBox(guard) && guard.extraData[2] >= -1)
				{
					guard.active = false;
				}

			}

			break;

		case 9:

			// Paints tiles on the first tick of frame 0. At the end it settles in state 8, is
			// flagged, and unfreezes linked object extraData[2], turning it when it is in state
			// 13.
			if(this.frameIndex == 0 && this.frameTimer == 1)
			{
				paintTiles();
			}

			if(this.animEnded)
			{

				canvas.playSound(21);
				setAction(8);
				canvas.savedFlagsCopy[this.slot] = 1;

				if(this.extraData[2] >= 0)
				{

					canvas.objects[this.extraData[2]].frozen = false;

					if(canvas.objects[this.extraData[2]].state == 13)
					{
						canvas.objects[this.extraData[2]].setFacing(!canvas.objects[this.extraData[2]].facingLeft);
						return;
					}

				}

			}

			break;

		case 10:

			// On frame 1 it removes shots in states 6 and up from the spawned slots. When the
			// forward animation ends it sends event 5 to the hero that operated it, lets it go and
			// plays back from the end.
			if(this.frameIndex == 1)
			{

				for(int i = canvas.objectCount; i < canvas.objects.length; i++)
				{

					Actor shot;

					if((shot = canvas.objects[i]) != null && shot.type == 6 && shot.state >= 6)
					{
						shot.active = false;
					}

				}

			}

			if(this.animEnded && !this.reverse)
			{
				this.parent.onEvent(this, 5);
				this.parent = null;
				setState(10, -1, (byte) 3);
				return;
			}

			break;

		case 16:

			// In phase 1, set by onHit, it queues scene 2, removes the hitter, spawns a type-11
			// actor, starts its linked object and removes itself.
			if(this.phase == 1)
			{

				canvas.pendingScene = 2;
				this.parent.active = false;

				spawn(11, 0, 0);

				if(this.extraData[2] >= 0)
				{
					canvas.objects[this.extraData[2]].setState(9, 0, (byte) 2);
				}

				this.active = false;

				return;

			}

			break;

		case 17:

			// Touched by the living hero while held, the checkpoint stores position, stand or
			// crouch state, facing and counters (flags 85..88) and copies the first 90 flags to
			// savedFlags. The animation then runs; at its end the prop is removed and marked in
			// its object data.
			if(canvas.hero.hitPoints > 0 && touchesBox(canvas.hero) && this.frameTimer < 0)
			{

				canvas.showHint(62);

				canvas.checkpointX = this.posX;
				canvas.checkpointY = this.posY;
				canvas.checkpointState = canvas.hero.state >= 33 ? 33 : 0;
				canvas.checkpointId = this.extraData[0];

				canvas.savedFlagsCopy[this.slot] = 1;
				canvas.savedFlagsCopy[88] = (byte) (canvas.hero.facingLeft ? 1 : 0);
				canvas.savedFlagsCopy[87] = (byte) ammo;
				canvas.savedFlagsCopy[86] = (byte) reloads;
				canvas.savedFlagsCopy[85] = (byte) lives;

				for(int i = 0; i < 90; i++)
				{
					canvas.savedFlags[i] = canvas.savedFlagsCopy[i];
				}

				this.frameTimer = 0;
				this.frameIndex = 0;
				this.frozen = false;

			}

			if(this.frameTimer >= 0 && this.animEnded)
			{
				canvas.scoreDirty = true;
				this.active = false;
				canvas.objectData[canvas.objectOffsets[this.slot] + 4] |= 4;
				return;
			}

			break;

		case 18:
		case 19:
		case 22:

			// Collected on touch: flagged, sound played, removed and counted. A hero with no
			// parent is landed at the prop's foot point. When killCount reaches 6 on a state 18 or
			// 22, canvas enters state 14. The second state-19 sets the time limit to 120 s past
			// the elapsed seconds, unfreezes the state-3 prop and queues scene 4 toward object
			// extraData[2].
			if(touchesBox(canvas.hero))
			{

				canvas.savedFlagsCopy[this.slot] = 1;

				canvas.playSound(20);

				this.active = false;

				killCount++;

				if(canvas.hero.parent == null)
				{

					this.posX += this.bounds[4] << 8;
					this.posY += this.bounds[3] << 8;

					canvas.hero.attack();
					canvas.hero.setState(canvas.hero.state >= 33 ? 33 : 0, -1, (byte) 2);

				}

				if(this.state != 19 || killCount != 2)
				{
					canvas.showHint(this.state == 19 ? 87 : 86);
				}

				if(this.state != 19)
				{

					if(killCount == 6)
					{
						canvas.state = 14;
						return;
					}

					break;

				}

				if(killCount == 2)
				{

					canvas.timeLimit = (canvas.now - canvas.totalTime) / 1000L + 120L;

					Actor prop;
					(prop = findInGroup(0, 3, 3)).frozen = false;
					canvas.savedFlagsCopy[prop.slot] = 1;
					canvas.savedFlagsCopy[this.slot] = 1;

					if(findInGroup(9, 3, 100) != null)
					{

						canvas.pendingScene = 4;

						if(this.extraData[2] >= 0)
						{

							Actor target;
							targetScreenX = ((target = canvas.objects[this.extraData[2]]).posX >> 8) - 64;
							targetScreenY = (target.posY >> 8) - 56;

						}

					}

				}

			}

			break;

		default:
			break;

		}

	}


	/**
	 * State 1 is thrown, 2 exploding, 3 lifting before it explodes, 4 and 5 armed, 6 and 8 add to
	 * lives, and 7 enables firing.
	 */
	public final void updateItem()
	{

		switch(this.state)
		{

		case 1:

			moveStep();

			// Walls turn it at half speed. Floors bounce it by velY / -3 with half velX; below
			// half a pixel per frame sideways it stops and holds its frame. A stopped item sets
			// velY to -accelY, so update's gravity leaves it at 0. While minX is 0, bounces make
			// level-2 noise. It explodes after 30 updates.
			if(this.velX > 0 && isSolid(this.wallRightHit) || this.velX < 0 && isSolid(this.wallLeftHit))
			{
				setFacing(!this.facingLeft);
				this.velX /= 2;
				if(this.minX == 0)
				{
					alertNearby(2);
				}
			}

			if(this.velY > 0 && isSolid(this.floorHit))
			{

				if(this.velX < 128 && this.velX > -128)
				{
					this.velX = 0;
					this.frameTimer = -1;
				}

				if(this.velX != 0)
				{
					this.velY /= -3;
					this.velX /= 2;
				}
				else
				{
					this.velY = -this.accelY;
				}

				if(this.minX == 0 && this.velX != 0)
				{
					alertNearby(2);
				}

			}

			if(tick(30))
			{
				setAction(2);
				return;
			}

			break;

		case 2:

			// Hits each active actor in groups 0..7 on the same side whose box touches the second
			// box. On frame indices 1, 9 and so on it plays a sound and makes level-4 noise, and
			// it ends with its animation.
			for(int i = canvas.typeStart[0]; i < canvas.typeStart[8]; i++)
			{

				Actor actor;

				if((actor = canvas.objects[i]) != null && actor.active && actor.touches(this))
				{
					actor.onHit(this);
				}

			}

			if(this.frameIndex % 8 == 1)
			{
				canvas.playSound(18);
				alertNearby(4);
			}

			this.active = !this.animEnded;

			break;

		case 3:

			if(this.animEnded)
			{
				this.posY -= 2560;
				setAction(2);
				return;
			}

			break;

		case 4:
		case 5:

			// Shows state 5 while the main actor is within 40 px, otherwise 4, and goes off on
			// touching a guard or the main actor.
			if(this.animEnded)
			{
				setAction(approxDist(this.posX - canvas.mainActor.posX, this.posY - canvas.mainActor.posY) < 10240 ? 5 : 4);
			}

			for(int i = canvas.typeStart[5]; i < canvas.typeStart[6]; i++)
			{

				Actor guard;

				if((guard = canvas.objects[i]) != null && guard.active && touchesBox(guard))
				{
					onHit(guard);
				}

			}

			if(touchesBox(canvas.mainActor))
			{
				onHit(canvas.mainActor);
				return;
			}

			break;

		case 6:
		case 8:

			if(touchesBox(canvas.hero))
			{

				// Refused at 3 lives with hint 88; otherwise adds one life, up to 9, and marks
				// level objects as taken in their object data.
				if(lives >= 3)
				{
					canvas.showHint(88);
					return;
				}

				canvas.playSound(20);

				if(lives < 9)
				{
					lives++;
				}

				canvas.hudFlags |= 1;

				if(this.slot < canvas.objectCount)
				{
					canvas.objectData[canvas.objectOffsets[this.slot] + 4] = -1;
				}

				this.active = false;

				canvas.showHint(25);

				return;

			}

			break;

		case 7:

			if(touchesBox(canvas.hero))
			{

				canvas.playSound(20);
				canvas.showHint(12);

				canvas.hudFlags |= 1;

				this.active = false;

				// Enables hero firing, sets hero phase 1, records flag 89 for restarts, and lands
				// the hero.
				canvas.hero.isBoss = true;
				canvas.hero.phase = 1;

				canvas.savedFlagsCopy[89] = 1;

				canvas.hero.setAction(canvas.hero.state >= 33 ? 33 : 0);
				canvas.hero.attack();

				return;

			}

			break;

		default:
			break;

		}

	}


	/**
	 * Returns the first level object of type that is active, on this side (any side for state-10
	 * props), in the state range as in findInGroup, with hit points positive (sign > 0), not
	 * positive (< 0) or any (0), and inside the zone arg picks. Zones 1 and 2: within 3 px of
	 * height, from 8 px behind to 17 px ahead, with 1 facing left. 3 and 4: within 10 px sideways,
	 * centre 0..24 px above the top or below the bottom. 5 and 6: 0..24 px above and 0..17 px
	 * ahead. 7 and up: same height with the boxes overlapping.
	 */
	public final Actor findSprite(int type, int arg, int sign, int stateMin, int stateMax)
	{
		Actor[] list = canvas.objects;
		int candidateTop;
		int idx = -1;

		while(true)
		{

			if(++idx >= canvas.objectCount)
				return null;

			Actor candidate;

			if((candidate = list[idx]) == null || candidate.type != type || !candidate.active || ((type != 0 || candidate.state != 10) && candidate.team != this.team) || !(stateMin < 0 || (candidate.state == stateMin && stateMax < 0) || (candidate.state >= stateMin && candidate.state <= stateMax)) || !(sign == 0 || (sign > 0 && candidate.hitPoints > 0) || (sign < 0 && candidate.hitPoints <= 0)))
			{
				continue;
			}

			candidateTop = (candidate.posY + (candidate.bounds[5] << 8));

			if(arg <= 2)
			{

				if(Math.abs(this.posY - candidate.posY) < 768)
				{

					int dxA = candidate.posX - this.posX;

					if(arg == 1)
					{
						dxA = -dxA;
					}

					if(dxA > -2048 && dxA < 4352)
					{
						return candidate;
					}

				}

				continue;

			}

			int dy = this.posY + (this.bounds[1] << 8) - candidateTop;

			if(arg <= 4)
			{

				if(Math.abs(this.posX - candidate.posX) < 2560)
				{

					if(arg == 4)
					{
						dy = candidateTop - (this.posY + (this.bounds[3] << 8));
					}

					if(dy > 0 && dy < 6144)
					{
						return candidate;
					}

				}

				continue;

			}

			if(arg <= 6)
			{

				if(dy > 0 && dy < 6144)
				{

					int dxB = candidate.posX - this.posX;

					if(arg == 5)
					{
						dxB = -dxB;
					}

					if(dxB > 0 && dxB < 4352)
					{
						return candidate;
					}

				}

				continue;

			}

			// Widths 8 and 12 give 20 << 7 = 2560, so centres closer than 10 px overlap.
			if(Math.abs(this.posY - candidate.posY) < 768 && Math.abs(candidate.posX - this.posX) < ((this.bounds[2] - this.bounds[0]) + (candidate.bounds[2] - candidate.bounds[0])) << 7)
			{
				return candidate;
			}

		}

	}


	/**
	 * Looks 32 px up. Kind 4 or 5, or kind 3 when facing right left of column 15, starts a jump
	 * (27, phase 6) that ends in state 24, or in 32 for kind 3. For kind 3 the target follows a
	 * slope: targetY = 6144 + (x - 70) × 126 for pixel x.
	 */
	protected final boolean tryReachUp()
	{

		int c;
		int cx = (this.posX >> 8) / 8;
		int cy = (this.posY >> 8) / 8 - 4;

		if((c = canvas.tileKind(cx, cy)) != 4 && c != 5 && (this.facingLeft || c != 3 || cx >= 15))
		{
			return false;
		}

		jumpKind = c == 3 ? 32 : 24;
		this.phase = 6;

		setAction(27);

		this.targetX = cx * 8 + 4;
		this.targetY = cy * 8 + 4 << 8;

		if(c == 3)
		{

			this.targetX = this.posX >> 8;

			this.targetY = 6144 + (this.targetX - 70) * 126;

		}

		return true;

	}


	/**
	 * With a ledge one or two rows up ahead, the two cells below it in the adjoining column must
	 * hold no solid or kind-2 tile. The hero then hangs, placed by its top and leading edges:
	 * state 9 when the cell right under the ledge is solid, otherwise 8.
	 */
	final boolean tryGrabLedge()
	{

		if(findLedge(2, 1, 1))
		{

			int c;
			int cx = ((this.targetX >> 8) + (this.facingLeft ? 1 : -1)) / 8;
			int cy = (this.targetY >> 8) / 8;
			int checked = 0;

			while(checked++ < 2)
			{
				cy++;
				c = canvas.tileKind(cx, cy);
				if(isSolid(c) || c == 2)
					return false;
			}

			boolean open = true;

			if(this.facingLeft)
			{
				cx--;
			}
			else
			{
				cx++;
			}

			if(isSolid(canvas.tileKind(cx, cy - 1)))
				open = false;

			this.posX = this.targetX;

			setAction(open ? 8 : 9);

			this.posY = this.targetY - (this.bounds[1] << 8);
			this.posX = this.targetX - (edgeOffset(true) << 8);

			return true;

		}

		return false;

	}


	/**
	 * Searches the column ahead of the leading edge for a kind tile from maxRise rows up down to
	 * minRise. The cell above it and the same row of the actor's own column must be open. For the
	 * hero, the target is the tile's top corner on the near side, and airborne is set when the
	 * cell below it is not solid.
	 */
	final boolean findLedge(int maxRise, int minRise, int kind)
	{

		int frontX = ((this.posX >> 8) + edgeOffset(true)) / 8;
		int cellY = (this.posY >> 8) / 8;
		int ownX = frontX;

		if(this.facingLeft)
		{
			frontX--;
		}
		else
		{
			frontX++;
		}

		for(int rise = maxRise; rise >= minRise; rise--)
		{

			if(isPassable(canvas.tileKind(frontX, cellY - rise - 1)) && isPassable(canvas.tileKind(ownX, cellY - rise)) && canvas.tileKind(frontX, cellY - rise) == kind)
			{

				if(this == canvas.hero)
				{

					this.targetY = (cellY - rise) * 8 << 8;
					this.targetX = frontX * 8 << 8;

					if(this.facingLeft)
					{
						this.targetX += 2048;
					}

					airborne = !isSolid(canvas.tileKind(frontX, cellY - rise + 1));

				}

				return true;

			}

		}

		return false;

	}


	/**
	 * Tries ledges 2..4 rows up here, then 8 px ahead, then 8 px behind. Ahead it restores X and
	 * picks jumpKind 8 or 9 by airborne. Behind it moves the hero to the ledge edge with jumpKind
	 * 9; with no ledge, X is restored.
	 */
	final boolean findLedgeNearby()
	{

		boolean found;

		if(!(found = findLedge(4, 2, 1)))
		{

			int shift = 2048;

			if(this.facingLeft)
			{
				shift = -2048;
			}

			this.posX += shift;

			if(findLedge(4, 2, 1))
			{

				found = true;

				if(airborne)
				{
					jumpKind = 8;
				}
				else
				{
					jumpKind = 9;
				}

				this.posX -= shift;

			}
			else
			{

				this.posX -= shift << 1;

				if(findLedge(4, 2, 1))
				{
					found = true;
					jumpKind = 9;
					this.posX = this.targetX;
				}
				else
				{
					this.posX += shift;
				}

			}

		}
		else
		{
			found = true;
		}

		return found;

	}


	/**
	 * Crouches and stands once to push out of side walls. It then checks just above the head, here
	 * and 8 px higher: a solid tile, or kind 2 with kind 0 above it, keeps the crouch (33).
	 * Returns whether the hero stands; the state changes reset velocity.
	 */
	final boolean canStand()
	{

		setState(33, -1, (byte) 2);
		moveHoriz(-11, true);
		moveHoriz(1, true);
		setAction(0);

		this.posY -= 2048;
		int probeAbove = probeFloor(true);
		this.posY += 2048;

		int probeHere = probeFloor(true);

		if(isSolid(probeHere) || (probeHere == 2 && probeAbove == 0))
		{
			setState(33, -1, (byte) 2);
		}

		moveHoriz(-11, true);
		moveHoriz(1, true);

		if(this.state == 0)
		{
			return true;
		}

		return false;

	}


	/**
	 * The right edge when leading and facing right, or trailing and facing left; otherwise the
	 * left edge.
	 */
	final int edgeOffset(boolean leading)
	{

		return this.bounds[leading ^ this.facingLeft ? 2 : 0];

	}


	/**
	 * Outside throw mode, an armed hero with ammo enters state 1 or 34 on 512 from stand or
	 * crouch; off the team, another key enters aiming (2 or 35) held at frame 3 and level. In
	 * throw mode, 512 throws at most every 5 s, spending a throwable, and leaves the mode at none.
	 */
	final void fire(int key)
	{

		if(phaseToggle == 0)
		{

			if(this.isBoss && ammo > 0)
			{

				if(key == 512)
				{
					if(this.state == 0 || this.state == 33)
					{
						setState(this.state == 33 ? 34 : 1, 0, (byte) 2);
						return;
					}
				}
				else if(!this.team)
				{

					this.maxX = 0;

					setState(this.state == 0 ? 2 : 35, 3, (byte) 4);

					pushTimer = 90;

					aim();

					return;

				}

			}

		}
		else if(key == 512 && canvas.now - lastHitTime > 5000L)
		{

			lastHitTime = canvas.now;
			lives--;

			if(lives <= 0)
			{
				toggleMode();
			}

			canvas.hudFlags |= 1;

			this.phase = 0;
			setState(this.state == 33 ? 39 : 26, 0, (byte) 2);

			canvas.scoreCounts[2]++;

		}

	}


	/**
	 * Clamps the angle to 30..150 degrees, 90 being level and 30 the steepest up, and shows frame
	 * (angle - 20) / 20, so 90 gives 3. Direction (8100, 0) at 90, (4500, -7200) at 30. maxX
	 * alternates 0 and 1 so the drawn line swaps color each call.
	 */
	final void aim()
	{
		
		if(pushTimer < 30)
			pushTimer = 30;
		if(pushTimer > 150)
			pushTimer = 150;
		
		int dx = cosScaled(0, pushTimer);
		int dy = -cosScaled(1, pushTimer);
		
		if(this.facingLeft)
			dx = -dx;
		
		setState(this.state, (pushTimer - 20) / 20, (byte) 4);
		
		this.maxX = 1 - this.maxX;
		
		pendingTarget = castHit(dx << 8, dy << 8, false, this.maxX == 0 ? 0xFFFFFF : 0xFF0000);
		
	}


	/**
	 * Entering the mode needs lives, and it resets the throw strength to -1536 and specialValue to
	 * 51200.
	 */
	final void toggleMode()
	{

		phaseToggle = ++phaseToggle & 1;

		canvas.hudFlags |= 1;

		if(phaseToggle != 0)
		{

			if(lives <= 0)
			{
				phaseToggle = 0;
				return;
			}

			this.lastState = -1536;
			specialValue = 51200;

		}

	}


	/**
	 * With open floor ahead, puts the leading edge on the cell boundary and enters state key at
	 * its last frame. Returns false when that X equals posX - velX.
	 */
	final boolean tryStep(int key)
	{

		int stepX;

		if(canMove(0, -1) && (stepX = this.targetX - (edgeOffset(true) << 8)) != this.posX - this.velX)
		{
			setState(key, -1, (byte) 2);
			this.posX = stepX;
			return true;
		}

		return false;

	}


	/**
	 * Reads input, runs the lastSpawn countdown, handles death, the fall through a state-5 prop,
	 * the held and operating modes and the mode keys, then runs the state. Many branches return
	 * right after a state change, and some call update again to apply the same input to the new
	 * state.
	 */
	public final void updateHero()
	{

		inputCooldown--;

		if(inputCooldown >= 1)
			return;
		inputCooldown = 0;

		leftPressed = canvas.isPressed(256);
		rightPressed = canvas.isPressed(1024);
		fireHeld = canvas.isPressed(64);
		jumpHeld = canvas.isPressed(4096);
		leftHeld = canvas.isHeld(256);
		rightHeld = canvas.isHeld(1024);
		upHeld = canvas.isHeld(64);
		downHeld = canvas.isHeld(4096);

		boolean prevNear = nearPlayer;
		int i = this.state == 13 ? 0x700 : 0;

		// Near means the hero's top, 7 px lower in state 13, is at or below lastSpawn. On entry
		// the count starts at 47 and drops every second update, so about 94 updates pass before
		// hit points become 0.
		nearPlayer = lastSpawn != null && this.posY + (this.bounds[1] << 8) + i >= lastSpawn.posY;

		if(nearPlayer)
		{

			if(!prevNear)
			{
				nearTimer = 47;
				nearCounter = 2;
			}
			else if(--nearCounter == 0)
			{

				nearCounter = 2;

				if(--nearTimer <= 0)
					this.hitPoints = 0;

				canvas.hudFlags |= 16;

			}

		}
		else if(prevNear)
		{
			canvas.hudFlags |= 2;
		}

		if(canvas.mainActor != this && this.hitPoints > 0)
			return;

		if(this.hitPoints <= 0 && this.state != 22)
		{

			// A dead hero drops a carried guard, which falls, converts a state-23 box to the foot
			// point, and starts dying.
			if(this.parent != null && this.parent.type == 5)
			{
				this.parent.setAction(10);
				this.parent = null;
			}

			if(this.state == 23)
			{
				this.posY += this.bounds[3] << 8;
				this.posX += this.bounds[4] << 8;
				this.posX -= this.velX;
			}

			setAction(22);

		}

		// Moves 8 px down per frame plus velX; more than 119 px below the camera top the hero is
		// dead and canvas enters state 13.
		if(pushTimer == -48879)
		{

			this.posY += 2048;
			this.posX += this.velX;

			if(this.posY >> 8 > 119 + canvas.cameraY)
			{

				this.hitPoints = 0;
				this.velX = 0;
				this.velY = 0;
				pushTimer = 0;

				canvas.state = 13;
				canvas.frame = -1;

			}

			return;

		}
		
		// maxX -48879 (set by triggers) and -97758 (set while operating a prop) hold the hero
		// still.
		if(this.maxX == -48879 || this.maxX == -97758)
		{
			this.velX = 0;
			this.velY = 0;
			return;
		}

		Actor actor;

		// The fire key in stand (outside throw mode) or in state 17, with a free state-10 prop in
		// reach, operates it; the hero X goes to pushTimer for onEvent 5.
		if(fireHeld && (this.state == 0 && phaseToggle != 1 || this.state == 17) && (actor = findSprite(0, 7, 0, 10, -1)) != null && actor.parent == null)
		{

			canvas.playSound(21);

			actor.parent = this;
			actor.setAction(10);

			this.maxX = -97758;
			pushTimer = this.posX;

			return;

		}

		// Throw mode ends on a side change or when the hero leaves states 0, 5, 33 and 37.
		if(phaseToggle != 0 && (this.team || (this.state != 0 && this.state != 5 && this.state != 33 && this.state != 37)))
		{
			phaseToggle = 0;
			canvas.hudFlags |= 1;
		}

		if(this.state == 0 || this.state == 33)
		{

			if(canvas.isPressed(16384) && !this.team)
			{
				toggleMode();
			}

			if(phaseToggle != 0)
			{

				// Throw strength moves by 768 within -3840..13824.
				if(upHeld)
				{
					if(this.lastState < 13824)
					{
						this.lastState += 768;
					}
					return;
				}
				
				if(downHeld)
				{
					if(this.lastState > -3840)
					{
						this.lastState -= 768;
					}
					return;
				}
				
				if(canvas.isPressed(512))
				{
					fire(512);
				}

			}

			// Pressing against the facing only turns the hero and skips the next update.
			if((!this.facingLeft && leftHeld) || (this.facingLeft && rightHeld))
			{
				inputCooldown = 2;
				setFacing(!this.facingLeft);
				return;
			}
			
			if(phaseToggle == 0 && canvas.isPressed(16))
			{
				fire(16);
				return;
			}

		}

		switch(this.state)
		{

		case 0:
		{

			// 512 boards a docked type-2 parent, takes a state-20 prop in reach, grabs a guard in
			// reach (a boss only from behind), or fires. A direction walks. Fire tries a kind-8
			// tile, a kind-2 tile, reaching up, a ledge one row up, a nearby ledge, then a plain
			// jump. Jump crouches on solid or kind-2 ground.
			this.velX = 0;

			if(this.parent != null && this.parent.type == 2 && canvas.isPressed(512))
			{
				this.parent.setAction(2);
				setAction(33);
				return;
			}

			if(canvas.isPressed(512))
			{

				Actor prop;

				if((prop = findSprite(0, 7, 0, 20, 20)) != null && prop.hitPoints != -48879)
				{
					canvas.savedFlagsCopy[prop.slot] = 1;
					this.parent = prop;
					prop.hitPoints = -48879;
					this.maxX = 1;
					this.spin = 10;
					setAction(28);
					canvas.playSound(20);
					return;
				}

				Actor guard;

				if((guard = findSprite(5, this.facingLeft ? 1 : 2, 1, -1, -1)) != null && (this.facingLeft || guard.posX - this.posX > -384) && (!this.facingLeft || guard.posX - this.posX < 384))
				{

					if(!guard.isBoss || guard.facingLeft == this.facingLeft)
					{
						this.parent = guard;
					}

					setAction(29);
					this.facingLeft = !this.facingLeft;

					if(this.parent != null)
					{
						guard.facingLeft = this.facingLeft;
						guard.setAction(14);
						guard.posX = this.posX;
						return;
					}

					break;

				}

				fire(512);
				return;

			}

			if(leftHeld || rightHeld)
			{
				setAction(5);
				return;
			}

			if(fireHeld)
			{

				boolean found = false;

				// Tries -4, -2, 0, 2 and 4 px; the first match puts the hero on the tile centre.
				for(int offset = -1024; offset <= 1024; offset += 512)
				{
					this.posX += offset;
					found = checkFloor(8);
					this.posX -= offset;
					if(found)
					{
						break;
					}
				}

				if(found)
				{
					setState(20, 0, (byte) 2);
					this.posX = this.targetX;
					return;
				}

				for(int offset = -1024; offset <= 1024; offset += 1024)
				{
					this.posX += offset;
					found = checkFloor(2);
					this.posX -= offset;
					if(found)
					{
						break;
					}
				}

				if(found)
				{
					this.maxX = 0;
					setAction(28);
					this.posX = this.targetX;
					return;
				}

				if(tryReachUp())
				{
					return;
				}

				if(findLedge(1, 1, 1))
				{
					this.posX = this.targetX - (edgeOffset(true) << 8);
					setState(25, 0, (byte) 2);
					return;
				}

				jumpKind = 9;

				if(findLedgeNearby())
				{
					this.phase = 6;
					setAction(27);
					this.posX += this.bounds[2];
					return;
				}

				jumpKind = -1;
				this.phase = 7;
				setAction(27);
				return;

			}

			if(jumpHeld)
			{

				int below = probeFloor(false);

				if(!isSolid(below) && below != 2)
				{
					break;
				}

				setState(33, 0, (byte) 2);
				return;

			}

			break;
		}

		// 512 with a guard ahead stands and reruns. Cases 1 and 34 run on into 3 and 36. Once the
		// animation ends it holds frame 1; while held, 512 fires and restarts it, jump switches 1
		// to 34, fire switches 34 to 1 with room, 16384 lowers, and any other key leaves.
		case 1:

			if(canvas.isPressed(512) && findSprite(5, this.facingLeft ? 1 : 2, 1, -1, -1) != null)
			{
				setAction(0);
				update();
				return;
			}

		case 34:

			if(this.animEnded)
			{
				setState(this.state, 1, (byte) 4);
			}

			if(this.frameTimer < 0)
			{

				if(canvas.isPressed(512))
				{
					setState(this.state, 1, (byte) 4);
					fire(512);
					this.frameTimer = 1;
				}
				else if(this.state == 1 && jumpHeld)
				{
					setState(34, 1, (byte) 4);
				}
				else if(this.state == 34 && fireHeld && canStand())
				{
					setState(1, 1, (byte) 4);
				}
				else
				{

					if(canvas.isPressed(16384))
					{
						setState(this.state == 1 ? 0 : 33, -1, (byte) 2);
						update();
						return;
					}

					if(canvas.anyKeyPressed())
					{

						if(this.state == 1)
						{
							canStand();
							return;
						}

						setState(33, -1, (byte) 2);
						return;

					}

				}

			}

		case 3:
		case 36:
		{

			// An odd frame with the animation running spends a round. Aimed states return to
			// aiming at half the frame and aim again; raised states spawn a shot. An empty gun
			// drops to stand or crouch, and the last round reloads 7 from a spare clip.
			boolean crouched = this.state == 34 || this.state == 36 || this.state == 35;

			if((this.frameIndex & 1) != 0 && this.frameTimer >= 0)
			{

				if(ammo <= 0)
				{
					setState(crouched ? 33 : 0, -1, (byte) 2);
					return;
				}

				ammo--;
				canvas.scoreCounts[1]++;

				if(this.state != 1 && this.state != 34)
				{
					setState(this.state == 3 ? 2 : 35, (this.frameIndex >> 1) - 0, (byte) 4);
					aim();
				}
				else
				{
					spawn(6, 3, 3);
				}

				canvas.hudFlags |= 1;

				if(ammo == 0 && reloads > 0)
				{

					this.phase = 0;
					ammo = 7;
					reloads--;

					canvas.hudFlags |= 1;

					return;

				}

			}

			break;
		}

		case 2:
		case 35:

			// Keys in mask 17680 leave aiming, rerunning unless key 16 was one of them. 512 spawns
			// a shot at the current angle with ammo and plays the shot at twice the frame. Up and
			// down move the angle 2 degrees, up toward 30.
			if(canvas.isPressed(17680))
			{

				setState(this.state == 2 ? 0 : 33, -1, (byte) 2);

				if(!canvas.isPressed(16))
				{
					update();
					return;
				}

				break;

			}

			if(canvas.isPressed(512))
			{

				if(ammo > 0 && (actor = spawn(6, 3, 0)) != null)
				{
					actor.setState(3, this.frameIndex, (byte) 4);
				}

				setState(this.state == 2 ? 3 : 36, this.frameIndex << 1, (byte) 0);

				return;

			}

			if(upHeld || downHeld)
			{
				pushTimer += upHeld ? -2 : 2;
			}

			aim();

			return;

		case 4:

			// Walking makes level-1 noise. At an edge the hero steps or falls (canMove into 23).
			// In canvas state 20 it keeps walking; otherwise releasing the direction stops it.
			alertNearby(1);

			if(!tryStep(0))
			{

				if(canMove(0, 23))
				{
					return;
				}

				if(canvas.state == 20)
				{
					if(this.animEnded)
					{
						setAction(4);
						return;
					}
					break;
				}

				if(!leftHeld && this.facingLeft || !rightHeld && !this.facingLeft)
				{
					setAction(0);
					return;
				}

			}

			break;

		case 5:

			// Frame 2 decides: keys in mask 0xd250 stop and rerun, no direction halts on this
			// frame, the opposite direction turns, and the same direction goes on. At the end the
			// hero walks (4) or stands.
			if(canvas.state != 20 && tryStep(0))
			{
				break;
			}

			if(canMove(0, 23))
			{
				return;
			}

			if(this.frameIndex == 2)
			{

				if((canvas.keysPressed & 0xd250) != 0)
				{
					setAction(0);
					update();
					return;
				}

				if(canvas.state != 20 && (!leftHeld || !this.facingLeft) && (!rightHeld || this.facingLeft))
				{

					if(!leftHeld && !rightHeld)
					{
						setState(5, this.frameIndex, (byte) 4);
						this.velX = 0;
						return;
					}

					setFacing(!this.facingLeft);
					setAction(0);
					return;

				}

				setState(5, this.frameIndex, (byte) 2);
				return;

			}

			if(this.animEnded)
			{

				if(canvas.state == 20)
				{
					setAction(5);
					return;
				}

				setAction(leftHeld && this.facingLeft || rightHeld && !this.facingLeft ? 4 : 0);
				return;

			}

			break;

		case 6:

			// For jumpKind 8 and 9 the hero is pinned to the ledge X. Within 16 px of the target
			// it enters jumpKind (9 first shows frame 1 of state 6), aligns its top, stops rising
			// except for 32, and centres on its cell for 24. A floor ends the jump.
			if(jumpKind == 9 || jumpKind == 8)
			{
				this.posX = this.targetX - (edgeOffset(true) << 8);
				this.posY = this.targetY - this.velY - (this.bounds[1] << 8);
			}

			if(this.posY + (this.bounds[1] << 8) - this.targetY < 4096)
			{

				if(jumpKind == 9 && this.frameIndex == 0)
				{
					setState(6, 1, (byte) 2);
				}
				else
				{
					setAction(jumpKind);
				}

				this.posY = this.targetY - (this.bounds[1] << 8);

				if(jumpKind != 32)
				{
					this.velY = 0;
				}

				if(jumpKind == 24)
				{
					this.posX = ((this.posX >> 8) / 8 * 8 << 8) + 1024;
				}

			}

			if(isSolid(this.floorHit))
			{
				this.phase = 0;
				setAction(27);
				return;
			}

			break;

		case 7:

			// minX takes the height at frame 1, and ledges can be grabbed from frame 2. A kind-2
			// tile at the centre off the floor starts climbing, and a floor lands the hero.
			// Falling is capped at 14 px per frame. More than 18 px below the start after the
			// animation, it becomes a fall keeping its motion (flag -126) with 3/5 of velX.
			this.loop = true;

			if(this.frameIndex == 1)
			{
				this.minX = this.posY;
			}
			else if(this.frameIndex >= 2 && tryGrabLedge())
			{
				return;
			}
			
			if(checkFloor(2) && !isSolid(this.floorHit))
			{
				this.maxX = 0;
				setAction(28);
				this.posX = this.targetX;
				moveVert(-2, false);
				return;
			}
			
			if(this.velY != 0 && isSolid(this.floorHit))
			{
				this.phase = 0;
				setAction(27);
				return;
			}
			
			if(this.velY >= 3584)
			{
				this.velY = 3584;
				this.accelY = 0;
			}

			if(this.animEnded && this.posY > this.minX + 4608)
			{
				setState(23, -1, (byte) -126);
				this.posX -= this.bounds[4] << 8;
				this.posY -= this.bounds[3] << 8;
				this.velX = this.velX * 3 / 5;
				return;
			}

			break;

		case 8:

			// At frame 1 a solid tile at the leading foot ends the animation, and minX is set 30
			// px above. afterwards specialValue 57005, left by state 32, feeds code 0x1000 into an
			// immediate update, taking state 9's drop branch.
			this.loop = true;

			if(this.frameIndex == 1)
			{

				if(isSolid(canvas.tileKind(((this.posX >> 8) + (this.facingLeft ? this.bounds[0] - 1 : this.bounds[2] + 1)) / 8, ((this.posY >> 8) + this.bounds[3]) / 8)))
				{
					this.animEnded = true;
				}

				this.minX = this.posY - 7680;

			}

			if(this.animEnded)
			{

				setAction(9);

				if(specialValue == 57005)
				{
					this.animEnded = true;
					canvas.keysPressed |= 0x1000;
					update();
					return;
				}

			}

			break;

		case 9:

			// Jump drops 1 px off the wall into a fall at frame 3. Fire climbs when the cell above
			// the leading side is open. Otherwise the hero watches for a guard above and ahead to
			// grab.
			this.loop = true;

			if(!this.animEnded)
				return;

			if(jumpHeld)
			{
				setState(23, 3, (byte) 2);
				this.posX -= edgeOffset(true) << 8;
				this.posX += this.facingLeft ? 256 : -256;
				this.posY -= this.bounds[3] << 8;
				specialValue = 0;
				return;
			}
			
			if(fireHeld)
			{

				if(isPassable(canvas.tileKind(((this.posX >> 8) + (this.facingLeft ? this.bounds[0] - 1 : this.bounds[2] + 1)) / 8, ((this.posY >> 8) + this.bounds[1] - 1) / 8 - 1)))
				{
					setAction(10);
					return;
				}

				break;

			}
			
			tryGrab(this.facingLeft ? 5 : 6, 16);
			return;

		case 10:

			// The second box's bottom stays on the ledge row. Reversed, the climb ends hanging;
			// forward, it ends crouched on the ledge, standing if canStand allows.
			this.posY = this.targetY - (this.boundsAlt[3] << 8);

			this.loop = true;

			if(this.animEnded)
			{

				if(this.reverse)
				{
					setAction(9);
					this.posY = this.targetY - (this.bounds[1] << 8);
					return;
				}

				setState(33, -1, (byte) 1);

				this.posY = this.targetY - 1;
				this.posX = this.targetX - (edgeOffset(false) << 8);
				this.loop = !canStand();

				return;

			}

			break;

		case 11:

			// Reversed, the hero enters the climb (13) at its top; forward, it stands or crouches.
			if(this.animEnded)
			{

				if(this.reverse)
				{
					this.phase = 1;
					setState(13, 0, (byte) 5);
					this.posY = this.targetY - (this.bounds[1] << 8);
					return;
				}

				canStand();
				return;

			}

			break;

		case 12:
		{

			// A guard in reach above can be grabbed, saving state 12 and the frame in phase and
			// minX. From frame 2 the hero moves 3 px per frame. It ends when the tile two edge
			// widths ahead at head height is not kind 4 or 5, then crawls on with the direction
			// held or rests (24).
			this.velX = 0;

			if(tryGrab(3, 14))
			{
				this.phase = 12;
				this.minX = this.frameIndex;
			}

			if(this.frameIndex >= 2)
			{
				this.velX = this.facingLeft ? -768 : 768;
			}

			int c;

			if((c = canvas.tileKind(((this.posX >> 8) + edgeOffset(true) * 2) / 8, ((this.posY >> 8) + this.bounds[1]) / 8)) != 4 && c != 5)
			{
				this.animEnded = true;
			}

			if(this.animEnded)
			{

				if((leftHeld && this.facingLeft) || (rightHeld && !this.facingLeft))
				{
					setState(12, 0, (byte) 2);
				}
				else
				{
					setAction(24);
				}

				this.posX += this.bounds[4] << 8;
				this.velX = 0;

				return;

			}

			break;
		}

		case 13:
		{

			// Tapping down drops from here (15). phase 1 counts the animation as ended once.
			// Rising into open space climbs out (11). Up or down moves 2.6 px per frame; going
			// down onto solid ground dismounts, and past the column it drops. With no input the
			// climb pauses. A side press with no wall, tested with the box widened, jumps off.
			if(tryGrab(3, 14))
			{
				this.phase = 13;
				this.minX = this.frameIndex;
				this.facingLeft = this.frameIndex != 0;
				this.velY = 0;
				this.velX = 0;
			}

			if(canvas.isTapped(4096))
			{
				this.minX = this.posY;
				setState(15, 0, (byte) 2);
				return;
			}

			if(this.phase == 1)
			{
				this.animEnded = true;
				this.phase = 0;
			}

			if(this.velY < 0 && isPassable(probeFloor(true)))
			{
				setState(11, 0, (byte) 2);
				this.posX = this.targetX;
				this.posY = this.targetY;
				return;
			}

			if(!this.animEnded)
				return;

			if((upHeld && this.velY >= 0) || (downHeld && this.velY <= 0))
			{

				if(this.frameIndex == 0)
				{
					setState(13, 0, (byte) 2);
				}
				else
				{
					setState(13, -1, (byte) 3);
				}

				this.velY = upHeld ? -672 : 672;

				if(downHeld)
				{

					if(isSolid(probeFloor(false)))
					{
						setState(28, 0, (byte) 1);
						return;
					}
					
					if(probeFloor(false) != 2)
					{
						setAction(15);
						return;
					}

				}

				break;

			}

			if(!leftPressed && !rightPressed)
			{
				this.frameTimer = -1;
				this.velY = 0;
				return;
			}

			// Widen the box while testing for room to step off the ladder
			this.bounds[0] -= 4;
			this.bounds[2] += 4;

			int savedX = this.posX;
			boolean blockedFlag = (leftPressed && !moveHoriz(-11, true)) || (rightPressed && !moveHoriz(1, true));

			this.bounds[0] += 4;
			this.bounds[2] -= 4;
			this.posX = savedX;

			if(blockedFlag)
			{
				this.facingLeft = leftPressed;
				setState(28, -1, (byte) 1);
				this.phase = -48879;
				this.velY = 1024;
				return;
			}

			break;
		}

		case 14:

			// Returns to the state saved in phase at frame minX, facing right and held.
			if(this.animEnded)
			{
				this.facingLeft = false;
				setState(this.phase, this.minX, (byte) 4);
				this.animEnded = true;
				return;
			}

			break;

		case 15:

			if(isSolid(probeFloor(false)))
			{
				this.posY = this.targetY;
				setAction(0);
				return;
			}

			break;

		case 16:

			if(this.animEnded)
			{
				setAction(9);
				return;
			}

			break;

		case 17:

			// The carried guard follows the hero's X, and at an edge the hero steps with it. When
			// an animation ends: with no direction, turnDir becomes 33, or 0 after 512; 512 or
			// jump go through 18 with a living guard, or release a dead one through 19. Open floor
			// ahead enters 30 phase 1; the opposite direction enters 30 phase 0 with the guard in
			// 16; otherwise both walk at 2 px per frame.
			this.parent.posX = this.posX;

			if(this.velX != 0 && tryStep(17))
				return;

			if(this.animEnded)
			{

				this.velX = 0;
				setState(17, -1, (byte) 2);

				if(!leftHeld && !rightHeld)
				{

					this.turnDir = 33;

					if(canvas.isPressed(512))
					{

						this.turnDir = 0;

						if(this.parent.hitPoints > 0)
						{
							this.phase = 0;
							setState(18, 0, (byte) 2);
							this.parent.setAction(18);
							return;
						}

						jumpHeld = true;

					}

					if(jumpHeld)
					{

						if(this.parent.hitPoints > 0)
						{
							this.phase = 1;
							setState(18, 0, (byte) 2);
							this.parent.setAction(18);
							return;
						}

						setState(19, -1, (byte) 1);
						this.parent.setState(17, -1, (byte) 1);
						return;

					}

					break;

				}

				if(canMove(0, 23))
				{
					this.phase = 1;
					setAction(30);
					return;
				}

				if((this.facingLeft && rightHeld) || (!this.facingLeft && leftHeld))
				{
					this.phase = 0;
					setAction(30);
					this.parent.setAction(16);
					return;
				}

				setState(17, 0, (byte) 2);

				this.parent.setState(this.parent.hitPoints > 0 ? 14 : 15, 0, (byte) 2);

				this.velX = 512;

				if(leftHeld)
				{
					this.velX = -this.velX;
					return;
				}

			}

			break;

		case 18:

			if(this.animEnded)
			{

				if(this.phase == 0)
				{
					setState(17, -1, (byte) 2);
					this.parent.setAction(14);
					return;
				}

				setState(19, -1, (byte) 1);
				this.parent.setState(17, -1, (byte) 1);
				return;

			}

			break;

		case 19:

			// Reversed, the guard is let go, the hero turns and enters turnDir; forward goes back
			// to carrying.
			if(this.animEnded)
			{

				if(this.reverse)
				{
					this.parent = null;
					this.facingLeft = !this.facingLeft;
					setState(this.turnDir, -1, (byte) 2);
					return;
				}

				setState(17, -1, (byte) 2);
				this.parent.setAction(14);
				return;

			}

			break;

		case 20:

			// Reversed, it stands. A key in mask 0x1500 plays it back, facing left if left was
			// pressed, unless jump was.
			if(this.animEnded)
			{

				if(this.reverse)
				{
					setAction(0);
					return;
				}

				if((canvas.keysPressed & 0x1500) != 0)
				{

					if(!jumpHeld)
					{
						this.facingLeft = leftPressed;
					}

					setState(20, -1, (byte) 1);
					return;

				}

			}

			break;

		case 21:
		case 38:

			if(this.animEnded)
			{
				setState(this.lastState, -1, (byte) 2);
				return;
			}

			break;

		case 22:

			// Dying hides the hero on two of every four frames. At the end, a hero in phase 0 over
			// open space falls 8 px per frame; once settled, canvas enters state 13 unless in
			// state 20.
			this.hitPoints = 0;
			this.loop = true;
			this.frozen = (canvas.frame & 3) < 2;

			if(this.animEnded)
			{

				this.frozen = false;

				if(this.phase == 0 && !isSolid(this.floorHit))
				{
					this.velY = 2048;
					return;
				}

				if(canvas.state != 20)
				{
					canvas.state = 13;
					canvas.frame = -1;
					return;
				}

			}

			break;

		case 23:
		{

			// Falling more than 16 px allows ledge grabs, and a kind-2 tile starts climbing. Frame
			// 3 checks the landing: after probing the floor and converting to the foot point, the
			// hero lands (27) if it fell less than 88 px and dies (22) otherwise.
			if(this.hitPoints <= 0)
			{
				return;
			}

			if(this.posY - this.minX > 4096)
			{
				this.maxX = 1;
			}

			if(this.maxX != 0 && tryGrabLedge())
			{
				this.posY = this.targetY - (this.bounds[1] << 8);
				this.posX = this.targetX - (edgeOffset(true) << 8);
				return;
			}
			
			if(checkFloor(2))
			{
				this.maxX = 0;
				this.posY += this.bounds[3] << 8;
				setAction(28);
				this.posX = this.targetX;
				return;
			}

			if(this.frameIndex == 0)
			{
				this.minX = this.posY;
			}

			if(this.frameIndex == 3)
			{

				if(!this.facingLeft)
				{
					moveHoriz(-11, false);
				}
				else
				{
					moveHoriz(1, false);
				}

				if(this.accelY == 0 && this.velY == 0)
				{
					this.velY = 2560;
					this.accelY = 1024;
				}

				moveVert(2, true);

				if(isSolid(this.floorHit))
				{

					this.posY += this.bounds[3] << 8;
					this.posX += this.bounds[4] << 8;

					if(this.posY < this.minX + 22528)
					{

						this.phase = 0;
						setAction(27);

						if(this.facingLeft && this.state != 31)
						{
							moveHoriz(-11, false);
							return;
						}

						moveHoriz(1, false);
						return;

					}

					setAction(22);
					return;

				}

			}

			break;
		}

		case 24:

			if(jumpHeld)
			{
				setState(23, -1, (byte) 2);
				this.posX -= this.bounds[4] << 8;
				this.posY -= this.bounds[3] << 8;
				return;
			}
			
			if(!leftPressed && !rightPressed)
			{
				if(tryGrab(3, 14))
				{
					this.phase = 12;
					this.minX = this.frameIndex;
					return;
				}
				break;
			}
			
			this.facingLeft = leftPressed;
			setState(12, 0, (byte) 2);
			return;

		case 25:

			if(this.animEnded)
			{

				if(this.reverse)
				{

					setAction(0);

					if(this.facingLeft)
					{
						this.posX = this.targetX - (this.bounds[0] << 8) + 256;
					}
					else
					{
						this.posX = this.targetX - (this.bounds[2] << 8) - 256;
					}

					this.posY = (512 + this.targetY / 8) * 8 - 256;

					return;

				}

				setState(33, -1, (byte) 1);

				this.posY = this.targetY - 1;
				this.posX = this.targetX - (edgeOffset(false) << 8);
				this.loop = !canStand();

				return;

			}

			break;

		case 26:
		case 39:

			if(this.frameIndex == 1)
			{
				spawn(7, 1, 0);
				canvas.hudFlags |= 1;
			}

			if(this.animEnded)
			{
				setState(this.state == 26 ? 0 : 33, -1, (byte) 2);
				return;
			}

			break;

		case 27:

			// Lands in the state held in phase. Standing makes noise of one level per 40 px
			// fallen, at least 1, so 100 px gives level 2, and aligns at an edge.
			if(this.animEnded)
			{

				setState(this.phase, 0, (byte) 2);

				if(this.state == 0)
				{

					int alertLevel;

					if((alertLevel = (this.posY - this.minX) / 10240) < 1)
					{
						alertLevel = 1;
					}

					alertNearby(alertLevel);
					snapToLedge(true);

					return;

				}

			}

			break;

		case 28:

			// Reversed, phase -48879 jumps off into a fall 4 px out at 1 px per frame; otherwise
			// the hero stands or crouches. maxX 0 enters climbing. maxX 1, from taking a state-20
			// prop, repeats spin + 1 more times, then plays back. It queues scene 4 or starts the
			// prop's linked state-7 object, unfreezes a state-3 prop except on level 6, and sets
			// the taken prop to 21.
			this.loop = true;

			if(this.animEnded)
			{

				if(this.reverse)
				{

					if(this.phase == -48879)
					{

						setState(23, -1, (byte) 2);

						this.minX = this.posY;

						this.posY -= this.bounds[3] << 8;
						this.posX += this.facingLeft ? 1024 : -1024;

						this.velX = this.facingLeft ? -256 : 256;

						return;

					}

					canStand();
					return;

				}
				
				if(this.maxX == 0)
				{
					this.phase = 1;
					setState(13, -1, (byte) 4);
					return;
				}

				this.spin--;

				if(this.spin >= 0)
				{
					return;
				}

				setState(28, -1, (byte) 1);

				if(findInGroup(9, 3, 100) != null)
				{

					canvas.pendingScene = 4;

					if(this.parent.extraData[2] >= 0)
					{

						Actor target;

						if((target = canvas.objects[this.parent.extraData[2]]).type == 0 && target.state == 7)
						{
							target.setState(9, 0, (byte) 2);
						}

						targetScreenX = (target.posX >> 8) - 64;
						targetScreenY = (target.posY >> 8) - 56;

					}

				}
				else
				{
					Actor prop;
					if(this.parent.extraData[2] >= 0 && (prop = canvas.objects[this.parent.extraData[2]]).type == 0 && prop.state == 7)
					{
						prop.setState(9, 0, (byte) 2);
					}
				}

				Actor prop;
				if((prop = findInGroup(0, 3, -1)) != null && canvas.level != 6)
				{
					prop.frozen = false;
				}

				this.parent.setState(21, 0, (byte) 2);
				this.parent = null;

				return;

			}

			break;

		case 29:

			if(this.animEnded)
			{
				canvas.playSound(19);
				setState(17, -1, (byte) 2);
				this.parent.setAction(14);
				return;
			}

			break;

		case 30:

			// In phase 0 the guard stays on the hero's X and carrying resumes. In phase 1 the hero
			// stands and the guard falls (12) from just past the edge canMove found, one pixel
			// clear, after which input pauses for two updates.
			if(this.phase == 0)
			{
				this.parent.posX = this.posX;
			}

			if(this.frameTimer == 0)
			{
				this.facingLeft = !this.facingLeft;
			}

			if(this.animEnded)
			{

				this.parent.facingLeft = this.facingLeft;

				if(this.phase == 0)
				{

					setState(17, -1, (byte) 2);

					this.velX = 0;

					moveHoriz(-11, false);
					moveHoriz(1, false);

					return;

				}

				this.facingLeft = !this.facingLeft;

				setAction(0);

				this.parent.facingLeft = this.facingLeft;

				this.parent.setAction(12);

				if(this.facingLeft)
				{
					this.posX = this.targetX + (this.bounds[2] << 8);
					this.parent.posX = this.targetX - (this.parent.bounds[2] << 8) - 256;
				}
				else
				{
					this.posX = this.targetX + (this.bounds[0] << 8);
					this.parent.posX = this.targetX - (this.parent.bounds[0] << 8) + 256;
				}

				this.parent = null;

				inputCooldown = 3;

				return;

			}

			break;

		case 31:

			// Places the hero on the row and stands or crouches it with its trailing edge at the
			// edge X.
			if(this.animEnded)
			{

				this.posY = this.targetY;

				int savedTargetX = this.targetX;

				canStand();

				this.posX = savedTargetX - (edgeOffset(false) << 8);

				return;

			}

			break;

		case 32:
		{

			// Once none of the three cells around the head column is kind 3, the hero enters state
			// 8 with specialValue 57005.
			int cellX = ((this.posX >> 8) + this.bounds[4]) / 8;
			int cellY = ((this.posY >> 8) + this.bounds[1] + 4) / 8;

			if(canvas.tileKind(cellX, cellY - 1) != 3 && canvas.tileKind(cellX, cellY) != 3 && canvas.tileKind(cellX, cellY + 1) != 3)
			{
				specialValue = 57005;
				setAction(8);
			}

			break;
		}

		case 33:
		{

			// Reversed, the hero stands. An attached type-2 parent in use, or docked with 512,
			// takes control and the camera. 512 with room to stand picks up a dead guard within 6
			// px on the same row, or else fires. Up tries kind 2, then standing; down tries kind 2
			// below, then hanging down behind over three clear rows (10) or stepping down behind
			// (25). A direction crawls (37).
			this.loop = true;

			if(this.animEnded)
			{

				if(this.reverse)
				{
					canStand();
					return;
				}

				if(this.parent != null && this.parent.type == 2 && (this.parent.state != 1 || this.parent.state == 1 && canvas.isPressed(512)))
				{
					this.parent.setAction(2);
					canvas.mainActor = this.parent;
					canvas.cameraMode = 2;
					return;
				}

				if(canvas.isPressed(512))
				{

					if(canStand())
					{
						this.parent = findSprite(5, 7, -1, -1, -1);
					}

					setState(33, -1, (byte) 2);

					if(this.parent != null && Math.abs(this.parent.posX - this.posX) < 1536)
					{
						this.facingLeft = this.parent.facingLeft;
						setAction(19);
						this.parent.setAction(17);
						return;
					}

					this.parent = null;
					fire(512);

					return;

				}

				if(!leftHeld && !rightHeld)
				{

					boolean found = false;

					if(fireHeld)
					{

						for(int offset = -1024; offset <= 1024; offset += 1024)
						{
							this.posX += offset;
							found = checkFloor(2);
							this.posX -= offset;
							if(found)
							{
								break;
							}
						}

						if(found)
						{
							this.maxX = 0;
							setAction(28);
							this.posX = this.targetX;
							return;
						}

						if(canStand())
						{
							setState(33, 0, (byte) 1);
							return;
						}

						break;

					}

					if(downHeld)
					{

						for(int offset = -1024; offset <= 1024; offset += 1024)
						{
							this.posX += offset;
							found = probeFloor(false) == 2;
							this.posX -= offset;
							if(found)
							{
								break;
							}
						}

						if(found)
						{
							setState(11, -1, (byte) 1);
							this.posX = this.targetX;
							return;
						}

						setFacing(!this.facingLeft);

						boolean dropBehind;
						boolean stepBehind = !(dropBehind = canMove(3, 23)) && canMove(0, 23);

						setFacing(!this.facingLeft);

						if(dropBehind || stepBehind)
						{

							this.posX = this.targetX;
							setState(dropBehind ? 10 : 25, -1, (byte) 1);

							if(dropBehind)
							{
								this.posX = this.targetX - (this.facingLeft ? this.boundsAlt[0] << 8 : this.boundsAlt[2] << 8);
							}
							else
							{
								this.posX = this.targetX - (edgeOffset(false) << 8);
							}

							this.posY -= this.bounds[3] << 8;

							return;

						}

					}

					break;

				}

				setAction(37);
				return;

			}

			break;
		}

		case 37:

			// Crawling steps at edges or falls into open floor, and ends in a crouch once the
			// animation ends without the facing direction held.
			if(!tryStep(33))
			{

				if(canMove(0, 23))
				{
					return;
				}

				if(this.animEnded && (!leftHeld || !this.facingLeft))
				{

					if(rightHeld && !this.facingLeft)
					{
						return;
					}

					setState(33, -1, (byte) 2);
					return;

				}

			}

			break;

		default:

			break;

		}

	}


	/**
	 * Looks for a living guard in findSprite zone dir, ignoring one in state 10, and shows hint 24
	 * unless it is already in the message band. 512 enters grabState and returns true. For
	 * grabState 14 on level 0 with the guard's extraData[2] -1 and messages enabled, all input but
	 * bit 0x20000 is cleared and the hero is stopped.
	 */
	final boolean tryGrab(int dir, int grabState)
	{
		Actor guard;
		if((guard = findSprite(5, dir, 1, -1, -1)) != null)
		{
			if(guard.state == 10)
				return false;
			
			if(!canvas.messageBand || canvas.messageIndex != 24)
				canvas.showHint(24);
			
			if(canvas.isPressed(512))
			{
				canvas.messageTimer = 0;
				setState(grabState, 0, (byte) 2);
				return true;
			}
			
			if(14 == grabState && canvas.level == 0 && guard.extraData[2] == -1 && canvas.messagesEnabled)
			{
				canvas.keysDown &= 0x20000;
				canvas.keysPressed = canvas.keysRepeat = canvas.keysDown;
				downHeld = false;
				upHeld = false;
				rightHeld = false;
				leftHeld = false;
				jumpHeld = false;
				fireHeld = false;
				rightPressed = false;
				leftPressed = false;
				this.velY = 0;
				this.velX = 0;
				this.frameTimer = -1;
				return false;
			}
			
			return false;
		}
		return false;
	}


}
