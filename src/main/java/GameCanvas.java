/*
 * Runs the whole game on one canvas: run() reschedules itself through callSerially and asks for a
 * repaint at most every 80 ms, and paint() samples the keys, advances the state machine in
 * updateState and then bumps the frame counter. Nearly all data is static and shared: the level
 * map, tile attributes, object records and actors, sprite and palette tables, key bitmasks, scores
 * and saved records, most of it read from packed resource files through openResource. Each state
 * uses frame as a step counter and sets it to -1 so the next paint starts at 0, which lets loading
 * work and incremental screens spread over several paints. Gameplay frames draw the tile map
 * through a wrap-around view buffer, then actors, queued lines, the HUD and message overlays onto
 * the Graphics captured on the first paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * One Sound instance shared by all clips: playSound creates it on first use and afterwards
	 * reinitialises it with new tone data.
	 */
	static Sound sound;
	/**
	 * Tone data for resource records 12 and up of /g.b, filled in state 2 frame 2; slot n holds
	 * record n + 12, which is why playSound subtracts 12.
	 */
	static byte[][] soundClips;
	/**
	 * Index into soundClips of the clip last started; playSound and the title menu read it to
	 * decide whether a clip may be replaced or must be restarted.
	 */
	static byte currentSound;

	/**
	 * Record number in /g.b of the front tile sheet chosen by level in loadTiles; the back sheet
	 * is always the next record.
	 */
	private static int imageIndex;

	static Image tileSheet;
	static Image altTileSheet;
	private static int tileCols;
	private static int altTileCols;

	/**
	 * Two bytes per map cell in row-major order (see tileIndex): the first byte is the layer drawn
	 * from altTileSheet and tested by canStep, the second the layer drawn from tileSheet and read
	 * by tileKind. In each byte the low six bits are the tile id, 63 meaning empty, bit 0x80
	 * mirrors and bit 0x40 flips vertically.
	 */
	public static byte[] mapData;
	/**
	 * One byte per tile id of the current tileset: the high nibble is the walkable shape tested by
	 * canStep, the low nibble the kind returned by tileKind.
	 */
	public static byte[] tileAttributes;
	static int mapWidth;
	static int mapHeight;

	/**
	 * Off-screen ring buffer of 17 by 15 tiles, one tile wider and taller than the 128x112 play
	 * area, so drawMap only has to draw the tile columns and rows a scroll newly exposes.
	 */
	private static Image viewBuffer;

	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Tile range last drawn into viewBuffer; drawMap compares the new range against these four
	 * values to find which columns and rows to redraw.
	 */
	private static int  lastTileX;
	private static int  lastTileY;
	private static int lastEndX;
	private static int lastEndY;
	/**
	 * When true, the next drawMap redraws every tile of the view instead of only the newly exposed
	 * edges; set on page changes and instant camera moves.
	 */
	static boolean viewDirty;
	/**
	 * Pixel rectangle (left, top, right, bottom) tested with strict bounds by inBounds; tiles
	 * inside it are hidden and not walkable while alwaysDraw is false.
	 */
	static short[] clipBounds;
	static boolean alwaysDraw = true;
	/**
	 * Built by loadTiles only for levels below 3 and drawn behind front-layer tiles whose id is
	 * below 5.
	 */
	static Image overlayImage;

	public static int level;

	/**
	 * Object records of the current level: the first two bytes give the record count, and each
	 * record starts with a two-byte length of the bytes that follow it.
	 */
	static byte[] objectData;
	static int objectCount;
	/**
	 * objectCount slots for the level's own objects plus 8 more; renderWorld updates slots from
	 * objectCount upward separately as extra actors.
	 */
	static Actor[] objects;
	/**
	 * Per object, the pixel rectangle (left, top, right, bottom) in which it is active, built from
	 * its record by buildObjects and tested by isObjectVisible.
	 */
	static short[][] objectBounds;
	static int[] objectOffsets;
	static int difficulty;
	static boolean soundEnabled = true;
	static boolean messagesEnabled = true;
	static int menuCursor;
	/**
	 * Start timestamp of the current play time in milliseconds: drawHud shows (now - totalTime) /
	 * 1000 seconds, and resuming from a pause adds the paused span so that span is not counted.
	 */
	static long totalTime;
	/**
	 * Timestamp taken when play pauses or a level ends, used on resume to shift totalTime forward.
	 */
	static long lastTick;
	static int elapsedSeconds;
	/**
	 * Best total score per level, stored in the record store as seven 16-bit little-endian values.
	 */
	public static int[] bestScores = new int[7];
	public static int pendingScene;
	public static int checkpointX;
	public static int checkpointY;
	public static int checkpointState;
	public static int checkpointId;
	/**
	 * 90 per-level flags cleared on a fresh start but kept when continuing from a checkpoint;
	 * runLoadSequence copies them into savedFlagsCopy when play begins.
	 */
	public static byte[] savedFlags = new byte[90];
	public static byte[] savedFlagsCopy = new byte[90];
	public static boolean fromCheckpoint;
	/**
	 * Countdown length in seconds; drawHud shows a timer and ends play when it runs out, while a
	 * negative value (set at each level load) disables it.
	 */
	public static long timeLimit;
	/**
	 * Percentage 0..100 drawn by drawProgressBar during loading screens.
	 */
	public static int progress;
	/**
	 * Highest level reached; level select offers maxLevel + 1 entries but never more than 7.
	 */
	public static int maxLevel;
	public static boolean unlocked;
	public static int comboIndex;
	/**
	 * Per mapKey, these bits come from the 1, 9, 7 and 3 keys (or the codes mapped alongside
	 * them); comboIndex counts how many have been pressed in order.
	 */
	public static final int[] keyMasks = {
		32,
		8192,
		2048,
		128
	}; // cheat code sequence
	
	/**
	 * Read by updateCamera: when followIndex is set and this is false, the camera scrolls freely
	 * instead of paging.
	 */
	static boolean initialized = false;
	public static Actor mainActor;
	/**
	 * A value of 2 makes updateCamera scroll freely over the whole map and makes isObjectVisible
	 * test the exact camera rectangle rather than the whole page.
	 */
	public static int cameraMode = 0;
	/**
	 * Top-left map pixel of the 128x112 play view, moved by updateCamera and passed to drawMap and
	 * every actor render.
	 */
	public static int cameraX = -1;
	public static int cameraY = -1;
	public static boolean cameraMoved;

	/**
	 * When not -1, updateCamera centres on (followIndex + 64, followTarget + 56) instead of the
	 * main actor; state 20 copies these from Actor.targetScreenX and targetScreenY for 8 frames.
	 */
	private static int followIndex = -1;
	private static int followTarget;

	/**
	 * Graphics passed to the first paint call and cached for all later drawing, together with its
	 * DirectGraphics wrapper.
	 */
	public static Graphics screen;
	public static DirectGraphics directScreen = null;

	/**
	 * Cleared by the exit confirmation; the next run() then destroys the MIDlet instead of
	 * scheduling another frame.
	 */
	static boolean running = true;
	static Font font;
	/**
	 * Number of paint calls since the current state last set it to -1; most states use it to
	 * sequence their work.
	 */
	static int frame;
	static int savedFrame;
	public static long now;
	static long lastRepaint;
	/**
	 * Current state of the machine in updateState; the comments there describe each value used.
	 */
	public static int state;
	public static int previousState;
	/**
	 * State to resume after the pause menu (state 12), together with savedFrame.
	 */
	public static int returnState;
	public static boolean levelDone;
	static Image splash;
	static int messageId;
	public static boolean restored;
	static Actor hero;
	/**
	 * Alternates between 0 and 1 each frame while Actor.hasTarget is set, translating the whole
	 * world view by one pixel to make it judder.
	 */
	private static int screenShift;
	/**
	 * Start position, 0..9, of the five-step trail drawn for the particle effect in renderWorld;
	 * it advances by one each frame.
	 */
	private static int flashIndex;
	/**
	 * True while a message occupies the top 16-pixel band; drawSprite, drawRegion and drawFrame
	 * clip world drawing below that band so the text stays visible.
	 */
	static boolean messageBand;
	/**
	 * Counts down once per gameplay frame in renderWorld while a message is shown; showHint sets
	 * it to 40, and the text is painted when it reaches 39.
	 */
	static int messageTimer;
	static int messageIndex;
	/**
	 * With pageMode above 0, drawText reveals one line every pageMode frames counted from
	 * pageStartFrame instead of drawing all lines at once.
	 */
	public static int pageStartFrame;
	public static int pageMode;
	/**
	 * The four-byte rectangle table of sprite slot 10, the font; byte 2 of each glyph entry is its
	 * width.
	 */
	private static byte[] fontWidths;

	/**
	 * Set on state transitions so the new state draws its static background once; drawMenuItems
	 * also resets the cursor when it sees it.
	 */
	private static boolean stateChanged;
	static Image titleImage;
	/**
	 * Indices of the previous, current and next title menu entries around menuCursor, wrapped into
	 * 0..count-1.
	 */
	static byte[] menuItems = new byte[3];
	/**
	 * Set by onPlayerHit to 100, or 150 on harder difficulty, and counted down by drawHud, which
	 * flashes a bar proportional to it; the credits screen reuses it as its scroll offset.
	 */
	static int shakeTimer;
	/**
	 * Up to five queued lines of five ints each (colour, x1, y1, x2, y2), filled by addLine and
	 * drained by renderWorld.
	 */
	public static int[] lines = new int[25];
	public static int lineCount;
	/**
	 * Bits selecting which HUD parts drawHud paints this frame; 47 also repaints the HUD
	 * background, and drawHud clears it to 0 afterwards.
	 */
	public static byte hudFlags;
	/**
	 * Top of the credits text clip in state 6; during play a positive value makes drawHud show an
	 * animated element until five frames past waitUntil.
	 */
	static int wipeHeight;
	static long waitUntil;
	static int wipeLimit;

	/**
	 * 128x16 HUD background, built by loadIcons once spriteSheet is loaded.
	 */
	static Image hudImage = Image.createImage(128, 16);
	public static Image menuImage;
	public static Image iconImage;
	public static Image spriteSheet;
	/**
	 * After buildObjects, typeStart[t] is the number of level objects whose type is below t.
	 */
	static byte[] typeStart;
	/**
	 * While true, loadTileData reads only sprite slot 10 (the font); while false it reads every
	 * slot except 10.
	 */
	static boolean loadingPhase;
	public static String[] strings;

	/**
	 * Save record layout: bytes 0..13 are seven little-endian best scores, byte 14 maxLevel, byte
	 * 15 difficulty, and byte 16 is set to 1 when saving at level 7.
	 */
	public static byte[] recordBuffer = new byte[0x40];
	/** set once loadRecords has run, so that no save before it overwrites the stored records */
	static boolean recordsLoaded;

	/**
	 * Key bits mapped by mapKey that are currently held.
	 */
	public static int keysDown;
	/**
	 * Bits that went down since the previous paint, computed by updateKeys; menu and game code
	 * test these with isPressed.
	 */
	public static int keysPressed;
	/**
	 * Bits pressed a second time within four paints of the first press, that is a double tap; set
	 * for one frame only.
	 */
	public static int keysRepeat;

	private static int pendingKey;
	private static int lastKeys;
	private static int keyTimer;
	/**
	 * Releases of keys that updateKeys has not yet seen held; paint removes them from keysDown
	 * only after the frame has used them, so a press and release between two paints still counts
	 * once.
	 */
	private static int keysReleased;
	public static boolean bonusActive = false;
	/**
	 * Multiplier per score row in drawScores; row 0 is elapsed seconds (plus a 1500 base), row 5
	 * counts hits from onPlayerHit, row 6 continues taken in state 13, and row 7 is the hero's
	 * remaining hit points.
	 */
	static final int[] scoreWeights = { 
		-1,
		-3,
		-6,
		-5,
		-10,
		-15,
		-100,
		10
	};
	/**
	 * Slots 0..7 count events since the last fold and slots 8..15 hold the level totals; state 11
	 * adds the first half into the second.
	 */
	public static int[] scoreCounts = new int[16];
	public static boolean scoreDirty;
	/**
	 * 10 * 9 = 90, the lowest score the time row may reach in drawScores.
	 */
	public static final int scoreLimit = scoreWeights[7] * 9;

	/**
	 * Offset table of the resource file last opened by openResource; record i runs from
	 * resourceOffsets[i] to resourceOffsets[i + 1].
	 */
	static int[] resourceOffsets;
	static int resourceCount;

	/**
	 * Sixteen sprite slots filled by readSprite from /d.b record 0; slot 10 is the font used by
	 * drawText.
	 */
	public static int[] spriteType = new int[16];
	public static int[] spriteWidth = new int[16];
	public static int[] spriteHeight = new int[16];
	/**
	 * Per slot, four bytes per source rectangle (x, y, width, height) that drawFrame cuts from the
	 * slot's image or palette data.
	 */
	public static byte[][] spritePixels = new byte[16][];
	public static byte[][] spriteExtra = new byte[16][];
	public static byte[][][] spriteFrames = new byte[16][][];

	/**
	 * Per slot animation tables read by readSprite: frame counts, two bytes per animation frame, a
	 * flag byte and up to four shorts each.
	 */
	public static byte[][] animCounts = new byte[16][];
	public static byte[][][] animData = new byte[16][][];
	public static byte[][] animFlags = new byte[16][];
	public static short[][] animOffsets = new short[16][];

	public static Image[] spriteImages = new Image[16];

	/**
	 * Reused pixel buffer for drawPaletteRow; any frame larger than 1000 pixels gets its own array
	 * instead.
	 */
	private static short[] drawBuffer = new short[1000];
	private static short[] currentBuffer;

	/**
	 * Palette-coded images loaded by loadPalette: colours, run tables, compressed frame bytes and
	 * per-frame offsets, indexed by sprite slot.
	 */
	static short[][] paletteData = new short[16][];
	static short[][][][] paletteTable = new short[16][][][];
	static int[] paletteW = new int[16];
	static int[] paletteH = new int[16];
	static int[] frameCount = new int[16];
	static byte[][] frameData = new byte[16][];
	static int[][] frameOffsets = new int[16][];
	static int[] paletteIndex = new int[16];
	static int[] dataLength = new int[16];
	static int[] bitDepth = new int[16];
	static int[] bitMask = new int[16];
	static int[] drawWidth = new int[16];
	static int[] drawHeight = new int[16];            
           
	
	/**
	 * Clip numbers start at 12 because soundClips begins at /g.b record 12, so playSound(14) plays
	 * soundClips[2]; arguments below 12, such as -1, play nothing.
	 */
	static final void playSound(int clip){
		clip -= 12;
		if(soundEnabled && clip >= 0 && clip <= soundClips.length){
			// While state 5 has clip 2 current, any other clip is refused and clip 2 itself only
			// restarts once it has stopped; clip 5 (playSound(17)) is never cut off while playing.
			if(sound != null && (state == 5 && currentSound == 2 && (clip != 2 || sound.getState() != Sound.SOUND_STOPPED) || currentSound == 5 && sound.getState() != Sound.SOUND_STOPPED)) return;
			try{
				// The first clip creates the Sound; later clips stop any playing one and reuse the
				// instance through init.
				if(sound == null){
					sound = new Sound(soundClips[clip], Sound.FORMAT_TONE);
					sound.setGain(220);
					sound.play(1);
					currentSound = (byte)clip;
				}else{
					if(sound.getState() == Sound.SOUND_PLAYING) sound.stop();
					sound.init(soundClips[clip], Sound.FORMAT_TONE);
					sound.setGain(220);
					sound.play(1);
					currentSound = (byte)clip;
				}
			}catch(Exception xcp){ }
		}
	}

	public static final void loadLevel(){
		try{
			int lvl = level;
			// Levels are packed four to a file: level 5 reads record 1 of /2.b, level 2 reads
			// record 2 of /1.b.
			DataInputStream dis = openResource("/" + (lvl / 4 + 1) + ".b", lvl % 4);

			// The record opens with a table of 4-byte big-endian offsets whose first entry is the
			// length of the map block that follows.
			byte[] offsets = new byte[dis.readUnsignedShort() * 4];
			dis.readFully(offsets, 0, offsets.length);
			int ofs = 0;
			int len = readBigEndian(offsets, ofs, 4, true);

			dis.skip(0);

			dis.readUnsignedShort();				//skip
			mapWidth = dis.readUnsignedShort();
			mapHeight = dis.readUnsignedShort();
			byte tileset = dis.readByte();			//which tileset to use

			// The map block starts with seven header bytes (a skipped short, width, height,
			// tileset), so the cell bytes are the remaining length.
			len -= 7;
			mapData = new byte[len];
			dis.readFully(mapData, 0, len);
			dis.close();
			System.gc();

			dis = openResource("/d.b", 3);
			// /d.b record 3 holds every tileset's attributes back to back behind a table of
			// cumulative end offsets; tileset 2 skips end[1] bytes and reads end[2] - end[1],
			// tileset 0 reads end[0] from the start.
			offsets = new byte[dis.readUnsignedShort() * 4];
			dis.readFully(offsets, 0, offsets.length);
			int attributeLength = readBigEndian(offsets, tileset * 4, 4, true);
			if(tileset != 0){
				attributeLength -= readBigEndian(offsets, (tileset - 1) * 4, 4, true);
				dis.skip(readBigEndian(offsets, (tileset - 1) * 4, 4, true));
			}
			tileAttributes = new byte[attributeLength];
			dis.readFully(tileAttributes, 0, attributeLength);
			dis.close();
		}catch(Exception xcp){ }
	}

	public static final void initView(){
		// 17 by 15 tiles gives the 136x120 ring buffer that drawMap wraps the view through.
		viewWidth = 17 * 8;
		viewHeight = 15 * 8;
		viewBuffer = Image.createImage(viewWidth, viewHeight);
		viewBuffer.getGraphics();
	}

	/**
	 * Called twice by runLoadSequence: on frame 3 it loads the front sheet and on frame 4 the back
	 * sheet and overlay, so each call depends on frame holding that value.
	 */
	public static final void loadTiles(){
		try{
			// Levels 0..2 use sheets 4 and 5, levels 3..4 use 6 and 7, and later levels 10 and 11.
			if (level < 3) {
				imageIndex = 4;
			} else if (level < 5) {
				imageIndex = 6;
			} else {
				imageIndex = 10;
			}

			if (frame != 4) {
				tileSheet = loadImage(imageIndex);
				tileCols = tileSheet.getWidth() / 8;
			} else {
				altTileSheet = loadImage(imageIndex + 1);
				altTileCols = altTileSheet.getWidth() / 8;
				if (level < 3) {
					Image img = loadImage(9);
					// The overlay is 8x112 and receives image 9 twice, at x 0 and x 4, so a
					// 4-pixel-wide piece repeats across it.
					overlayImage = Image.createImage(8, 112);
					overlayImage.getGraphics().drawImage(img, 0, 0, 20);
					overlayImage.getGraphics().drawImage(img, 4, 0, 20);
				}
			}
		}catch(Exception xcp){ }
	}

	/**
	 * Brings viewBuffer up to date for the camera at map pixel (x, y) and copies the visible
	 * 128x112 part to g; buffer pixel (px, py) always holds map pixel (px % 136, py % 120).
	 */
	static final void drawMap(Graphics g, int x, int y){
		//top left tile
		int x1 = x / 8;
		// The visible range spans 17 columns and 15 rows of tiles, the size of the buffer.
		int x2 = x1 + viewWidth / 8 - 1;
		int y1 = y / 8;
		int y2 = y1 + viewHeight / 8 - 1;

		//dirty the whole view?
		if (viewDirty){
			viewDirty = false;
			drawTiles(x1, y1, x2, y2);
			lastTileX = x1;
			lastTileY = y1;
			lastEndX = x2;
			lastEndY = y2;
		}

		//moved horizontally
		if(lastTileX!= x1){
			int lx1;
			int lx2;
			if(lastTileX < x1){
				lx1 = lastEndX + 1;
				lx2 = x2;
			}else{
				lx1 = x1;
				lx2 = lastTileX - 1;
			}
			drawTiles(lx1, y1, lx2, y2);
			lastTileX = x1;
			lastEndX = x2;
		}

		//moved vertically
		if(lastTileY != y1 || lastEndY != y2){
			int ly1;
			int ly2;
			if(lastTileY < y1){
				ly1 = lastEndY + 1;
				ly2 = y2;
			}else{
				ly1 = y1;
				ly2 = lastTileY - 1;
			}
			drawTiles(x1, ly1, x2, ly2);
			lastTileY = y1;
			lastEndY = y2;
		}

		// Source corners of the view in the ring buffer; for x = 100, viewX1 is 100 and viewX2 is
		// 228 % 136 = 92, so the view wraps and is copied as a 36-pixel piece from 100..135 plus a
		// 92-pixel piece from 0 placed at screen x 36.
		int viewX1 = x % viewWidth;
		int viewY1 = y % viewHeight;
		int viewX2 = (x + 128) % viewWidth;
		int viewY2 = (y + 112) % viewHeight;

		// Depending on whether the view wraps horizontally, vertically or both, one, two or four
		// rectangles are copied.
		if(viewX2 > viewX1){
			if(viewY2 > viewY1){
				drawRegion(g, viewX1, viewY1, 128, 112, 0, 0);
			}else{
				drawRegion(g, viewX1, viewY1, 128, 112 - viewY2, 0, 0);
				drawRegion(g, viewX1, 0, 128, viewY2, 0, 112 - viewY2);
			}
		}else{
			if(viewY2 > viewY1){
				drawRegion(g, viewX1, viewY1, 128 - viewX2, 112, 0, 0);
				drawRegion(g, 0, viewY1, viewX2, 112, 128 - viewX2, 0);
			}else{
				drawRegion(g, viewX1, viewY1, 128 - viewX2, 112 - viewY2, 0, 0);
				drawRegion(g, viewX1, 0, 128 - viewX2, viewY2, 0, 112 - viewY2);
				drawRegion(g, 0, viewY1, viewX2, 112 - viewY2, 128 - viewX2, 0);
				drawRegion(g, 0, 0, viewX2, viewY2, 128 - viewX2, 112 - viewY2);
			}
		}
	}

	/**
	 * Draws the tiles of map columns x1..x2 and rows y1..y2 into their wrapped cells of
	 * viewBuffer, each cell clipped to 8x8.
	 */
	private static final void drawTiles(int x1, int y1, int x2, int y2){

		// drawSprite skips anything above the message band while messageBand is set, which would
		// leave the buffer's top rows empty, so the flag is cleared for the buffer drawing and
		// restored afterwards.
		boolean wasMessageBand = messageBand;
		messageBand = false;
		Graphics vbg = viewBuffer.getGraphics();
		DirectGraphics dvbg = DirectUtils.getDirectGraphics(vbg);
		// The wrapped buffer position of the first row; it advances by 8 and wraps at viewHeight
		// below.
		int viewY = y1 * 8 % viewHeight;

		//for each tile
		for(int y = y1; y <= y2; y++){
			int viewX = x1 * 8 % viewWidth;
			for(int x = x1; x <= x2; x++){
				int ofs = tileIndex(x, y);

				vbg.setClip(viewX, viewY, 8, 8);

				if(ofs >= 0){
					// draw both layers
					int id1 = mapData[ofs] & 0x3F;
					int id2 = mapData[ofs + 1] & 0x3F;

					// Layer 1, from tileSheet, is drawn first and layer 0, from altTileSheet, over
					// it; id 63 draws nothing.
					for(byte layer = 1; layer >= 0; layer--){ //1 = front layer

						int id = layer == 0? id1 : id2;

						if(id == 63) continue;

						int cols = layer == 1? tileCols : altTileCols;
						int row = id / cols;
						int col = id % cols;
						int transform = 0;

						if((mapData[ofs + layer] & 0x80) != 0) transform = DirectGraphics.FLIP_HORIZONTAL; // mirror
						if((mapData[ofs + layer] & 0x40) != 0) transform |= DirectGraphics.FLIP_VERTICAL; // flip vertically

						// The layer-1 tile is drawn according to level-specific sets of ids of
						// both layers, and always when the layer-0 cell is empty or alwaysDraw is
						// off; the layer-0 tile is skipped for one id per level group and, while
						// alwaysDraw is off, inside clipBounds.
						if(layer > 0){
							if(overlayImage != null && level < 3 && id < 5)
								vbg.drawImage(overlayImage, viewX, viewY - viewY % 112, 20);
							//draw front layer tile
							if((level >= 3 || id != 0 && id != 2) && (id1 == 63 || !alwaysDraw || (level < 3
									? id1 >= 2 && id1 != 7 && (id1 < 10 || id1 > 12) && (id1 < 15 || id1 > 18)
									&& id1 != 20 && id1 < 25
									: level < 5 ? id1 >= 24 || id1 == 14
									: id1 >= 2 && id1 != 7 && (id1 < 9 || id1 > 13) && (id1 < 18 || id1 > 19)
									&& (id1 < 21 || id1 == 24))))
								drawSprite(dvbg, tileSheet, col * 8, row * 8, 8, 8, transform, viewX, viewY, 20);
						}else if((alwaysDraw || !inBounds(x * 8, y * 8)) && (level < 3? id != 13 : level < 5? id != 25 : id != 2)){
							drawSprite(dvbg, altTileSheet, col * 8, row * 8, 8, 8, transform, viewX, viewY, 20);
						}
					}
				}
				// Buffer positions wrap at the buffer size so the next tile lands at the opposite
				// edge.
				viewX += 8;
				if(viewX >= viewWidth) viewX -= viewWidth;
			}
			viewY += 8;
			if(viewY >= viewHeight) viewY -= viewHeight;
		}
		messageBand = wasMessageBand;
	}

	/**
	 * Shifts the whole buffer so its point (srcX, srcY) lands on (dstX, dstY) and clips to the
	 * width by height piece, trimming the top 16 rows while messageBand is set.
	 */
	private static final void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY){
		int clipY = messageBand?16:0;
		if(dstY < clipY){
			if(dstY + height <= clipY) return;
			g.setClip(dstX, clipY, width, height - (clipY - dstY));
		}else{
			g.setClip(dstX, dstY, width, height);
		}
		g.drawImage(viewBuffer, dstX - srcX, dstY - srcY, 20);
	}

	/**
	 * Byte offset in mapData of the cell's first byte, or -1 outside the map; with mapWidth 40,
	 * cell (3, 2) gives (80 + 3) * 2 = 166.
	 */
	public static final int tileIndex(int x, int y){
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) return (y * mapWidth + x) << 1;
		return -1;
	}

	/**
	 * Decides whether the actor's test point may stand where it is; touching Actor.focusActor
	 * always allows it and, for the main actor, registers a hit.
	 */
	public static final boolean canStep(Actor actor){
		if(Actor.focusActor != null && actor.touchesBox(Actor.focusActor)){
			if(actor == mainActor) onPlayerHit();
			return true;
		}
		// Positions are fixed point with 8 fraction bits; bounds[4] and bounds[5] offset the test
		// point from the position.
		int x = (actor.posX >> 8) + actor.bounds[4];
		int y = (actor.posY >> 8) + actor.bounds[5];
		int x1 = x / 8;
		int y1 = y / 8;
		int i;
		if((i = tileIndex(x1, y1)) < 0) return false;
		byte tile;
		// Only the first byte of the cell is tested; 0xFF (-1) and the empty id 63 count as
		// blocked, as do points outside the map.
		if((tile = mapData[i]) == -1 || tile == 63) return false;
		int tx = x % 8;
		// A mirrored tile mirrors the x position within the tile before the shape test.
		if((tile & 0x80) != 0) tx = 8 - tx;
		int ty = y % 8;
		if((tile & 0x3F) < 0 || (tile & 0x3F) > tileAttributes.length) return false;
		int value = (tileAttributes[tile & 0x3F] >> 4) & 0xF;
		boolean canWalk = false;

		// Shape by high nibble: 0 whole tile, 2 lower half, 3 upper half, 4..7 the four diagonals,
		// and any other value blocks; for shape 4 with tx 3 and ty 2, 2 <= 3 allows the step.
		switch(value){
		case 0 :
			canWalk = true;
			break;

		case 2 :
			canWalk = ty >= 4;
			break;

		case 3 :
			canWalk = ty <= 4;
			break;

		case 4 :
			canWalk = ty <= tx;
			break;

		case 5 :
			canWalk = ty >= tx;
			break;

		case 6 :
			canWalk = ty >= 8 - tx;
			break;

		case 7 :
			canWalk = ty <= 8 - tx;
			break;
		}

		// Even a walkable point is blocked inside clipBounds while alwaysDraw is off.
		return canWalk && (!inBounds(x1 * 8, y1 * 8) || alwaysDraw);
	}

	/**
	 * Returns the low attribute nibble of the cell's second byte, treating 15 as 0 and giving 1
	 * outside the map or for a 0xFF byte.
	 */
	public static final int tileKind(int x, int y){
		int i;
		if((i = tileIndex(x, y)) < 0) return 1;
		byte tile;
		if((tile = mapData[i + 1]) == -1) return 1;
		int kind;
		return (kind = tileAttributes[tile & 0x3F] & 0xF) != 15? kind : 0;
	}

	private static final boolean inBounds(int x, int y){
		return clipBounds != null && (x > clipBounds[0] && y > clipBounds[1] && x < clipBounds[2] && y < clipBounds[3]);
	}

	/**
	 * Draws one element per paint, keyed on frame, so the list of best scores builds up over
	 * successive frames; showNotify restarts it at frame 0.
	 */
	public static final void drawMenu(){
		
		if(frame == 0) clearScreen();
		int y = 0;
		// A local sum of the best scores shown, shadowing the static totalTime, displayed at frame
		// maxLevel + 3.
		int totalTime = 0;
		screen.setClip(0, 0, 128, 128);
		drawText(strings[37], 0, 8, 128, 1);
		// Centres the rows vertically: with maxLevel 3 the first row starts at 8 + 6 * 10 / 2 =
		// 38.
		y = 8 + (7 - maxLevel + 2) * 10 / 2;
		for(int i = 0; i < maxLevel; i++){
			if(frame == i){
				drawText(strings[42] + ' ' + (i + 1), 16, y, 128, 0);
				if(bestScores[i] < 0) bestScores[i] = 0;
				drawText("" + bestScores[i], 16, y, 96, 2);
			}
			y += 10;
			totalTime += bestScores[i];
		}

		screen.setColor(0x428046);
		if(frame == maxLevel + 1) screen.drawLine(0, 92, 128, 92);
		if(frame == maxLevel + 2) drawText(strings[72], 16, 97, 128, 0);
		if(frame == maxLevel + 3) drawText("" + totalTime, 16, 97, 96, 2);
		if(frame == maxLevel + 4) drawFooter(strings[51], "");
	}
	
	/**
	 * Registers this canvas with Actor and clears Actor.pushTimer, which updateCamera checks.
	 */
	public GameCanvas(){
		Actor.canvas = this;
		Actor.pushTimer = 0;
	}

	/**
	 * Moves the camera toward the main actor or the followed point; with instant it snaps to the
	 * 128x112 page holding that point, so a centre of (300, 130) puts the camera at (256, 112).
	 */
	public static final void updateCamera(boolean instant){
		// This pushTimer value freezes the camera entirely.
		if(Actor.pushTimer == -48879) return;
		int centerX = followIndex + 64;
		int centerY = followTarget + 56;
		if (followIndex == -1) {
			centerX = (mainActor.posX >> 8) + mainActor.bounds[4];
			centerY = (mainActor.posY >> 8) + mainActor.bounds[5];
		}
		if(instant){
			if(state != 20) messageTimer = 0;
			cameraX = centerX - centerX % 128;
			cameraY = centerY - centerY % 112;
			viewDirty = true;
			return;
		}

		//paging scroll
		int x1 = 0;
		int y1 = 0;
		int oldX = cameraX;
		int oldY = cameraY;

		// During transitions the camera is first placed directly around the target and kept inside
		// the map.
		if(state == 20){
			cameraX = centerX + mainActor.bounds[4] - 64;
			cameraY = centerY + mainActor.bounds[5] - 56;
			if(cameraX < 0) cameraX = 0;
			if(cameraY < 0) cameraY = 0;
			if(cameraX + 128 >= mapWidth * 8) cameraX = mapWidth * 8 - 128;
			if(cameraY + 112 >= mapHeight * 8) cameraY = mapHeight * 8 - 112;
		}

		int x2;
		int y2;

		// In paging mode both clamp limits equal the page origin (x2 = x1 + 128 - 128), so the
		// camera locks onto the page and crossing into another page marks the view dirty;
		// otherwise it may scroll over the whole map.
		if((followIndex < 0 || initialized) && cameraMode != 2){

			//not following or following and initialized
			if(cameraX / 128 != centerX / 128 || cameraY / 112 != centerY / 112)
				viewDirty= true;

			//paging scroll x y
			x1 = centerX - centerX % 128;
			y1 = centerY - centerY % 112;
			x2 = x1 + 128 - 128;
			y2 = y1 + 112 - 112;
		}else{
			//free scroll over the whole map
			x2 = mapWidth * 8 - 128;
			y2 = mapHeight * 8 - 112;
		}

		int xDelta = centerX - (cameraX + 64);
		int yDelta = centerY - (cameraY + 56);
		// The smoothed step adds twice the actor's velocity as lead; horizontal movement is held
		// while the hero is in state 7.
		if (hero.state != 7) {
			cameraX += cameraStep(xDelta, mainActor.velX >> 8);
		}
		cameraY += cameraStep(yDelta, mainActor.velY >> 8);

		//x1 = left of paging viewport region
		//x2 = right scroll limit
		//cameraX = left, right of drawn region is +128
		if(cameraX < x1)
			cameraX = x1;
		else if(cameraX > x2)
			cameraX = x2;

		if(cameraY < y1)
			cameraY = y1;
		else if(cameraY > y2)
			cameraY = y2;

		cameraMoved = cameraX != oldX || cameraY != oldY;
	}

	/**
	 * Step toward a target: magnitude of distance plus twice the velocity, halved, capped at 16
	 * and at least 1; distance 10 with velocity 3 gives 8, distance -40 gives -16, and zero gives
	 * 0.
	 */
	private static final int cameraStep(int v1, int v2){
		int value = v1 + 2 * v2;
		int mul = 1;
		if(value <= 0)
			mul = -1;

		value *= mul;

		//max step value is 16
		if(value >= 32){
			value = 16;
		}else if(value >= 2){
			value /= 2;
		}else if(value > 0){
			value = 1;
		}

		return value * mul;
	}

	protected final void paint(Graphics g){
		try{
			// The first paint caches the Graphics and its DirectGraphics wrapper for all later
			// drawing.
			if(directScreen == null){
				screen = g;
				directScreen = DirectUtils.getDirectGraphics(screen);
				screen.setFont(font);
			}

			updateKeys();
			updateState();

			// Releases deferred by keyReleased take effect only after the state code has seen the
			// key this frame.
			keysDown &= ~keysReleased;
			keysReleased = 0;
			// Incremented after the state update, so a state that set frame to -1 sees 0 on the
			// next paint.
			frame++;
		}catch(Exception xcp){
		}
	}

	/**
	 * Fills a triangle whose base is centred on x2 with half-width x3 at height y2 and whose apex
	 * lies x3 below or above; the argument passed as y3 is the ARGB colour given to fillTriangle.
	 */
	static final void drawTriangle(int x2, int y2, int x3, int y3, boolean isDown){
		screen.setClip(0, 0, 128, 128);
		directScreen.fillTriangle(x2 - x3, y2, x2 + x3, y2, x2, y2 + (isDown? x3 : -x3), y3);
	}

	/**
	 * Reschedules itself each time through callSerially, repainting only when 80 ms have passed
	 * since the last repaint, and ends the MIDlet once running is cleared.
	 */
	public final void run(){
		now = System.currentTimeMillis();
		if(running){
			if(now >= lastRepaint + 80L){
				lastRepaint = System.currentTimeMillis();
				repaint();
			}
			Display.getDisplay(SC3.instance).callSerially(this);
		}else{
			SC3.instance.destroyApp(true);
		}
	}

	/**
	 * Up or left (320) moves back, down or right (5120) forward, and the result wraps into
	 * 0..count-1: with count 6 a cursor of -1 becomes 5.
	 */
	private static final void updateMenuCursor(int count){
		int direction = -1;
		if (isPressed(320)) {
			menuCursor--;
		} else if (isPressed(5120)) {
			menuCursor++;
			direction = 1;
		}
		// On the title menu with no level reached, entry 1 is skipped in the direction of travel,
		// matching the dimmed entry drawn by drawMenuItem.
		if (state == 5 && maxLevel == 0 && menuCursor == 1) menuCursor += direction;
		menuCursor += count;
		menuCursor %= count;
	}

	/**
	 * Opens the yes/no prompt (state 30) for string type and remembers the current state for a
	 * "no" answer.
	 */
	private static final void showMessage(int type){
		messageId = type;
		previousState = state;
		state = 30;
	}

	/**
	 * Advances the current state one step per paint; states that switch set frame to -1 and
	 * usually stateChanged, and the footer labels are drawn only when the state did not change.
	 */
	private static final void updateState() {
		int oldState = state; // Set previous State
		switch (state) {
		// State 0: splash image for two paints, then the first loading screen.
		case 0:
			if (splash == null) splash = loadImage(1);
			clearScreen();
			screen.drawImage(splash, 64, (128 - splash.getHeight()) / 2, 17);
			if (frame > 1) {
				splash = null;
				state = 1;
				frame = -1;
			}
			break;
			// Loading Splash
		case 1:

			// State 1 frame 0 loads strings and only the font sprite, plus the font palette into
			// slot 10, so text can be drawn before the full load.
			if(frame == 0){
				if(strings == null) loadStrings();
				loadingPhase = true;
				loadTileData();
				loadingPhase = false;

				loadPalette(2, 10);

				break;
			}else if(frame == 1){
				break;
			}

			if(stateChanged){
				clearScreen();

				drawText(strings[31 + frame / 15], 10, 8, 108, 1);

			}
			// After 29 paints go to state 26.
			if(frame >= 29){
				state = 26;
				frame = -1;
				stateChanged = true;
			}
			break;


		// State 2: main loading with a progress bar, one step per paint over frames 1 to 5, then
		// the title menu.
		case 2:
			if (splash == null) splash = loadImage(1);

			clearScreen();
			screen.drawImage(splash, 64, (128 - splash.getHeight()) / 2, 17);

			System.gc();
			if(frame == 0) progress = 0;

			if (frame == 1) {
				initView();
				loadTileData();
				loadImages();
				loadIcons();

				progress = 15;
			}

			if (frame == 2) {
				try {
					// openResource leaves the stream at record 12, and the records after it are
					// read back to back using consecutive offset differences as lengths.
					DataInputStream dis = openResource("/g.b", 12);
					soundClips = new byte[resourceCount - 12][];
					for (int i = 12; i < resourceCount; i++) {
						byte[] buf = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
						dis.readFully(buf);
						soundClips[i - 12] = buf;
					}
					dis.close();
				} catch (Exception e) {
				}
				loadRecords(); // difficulty level, score records
				progress = 25;
			}
			if (frame == 3) progress = 80;
			if (frame == 4) progress = 100;

			if (frame == 5) {
				splash = null;
				System.gc();
				state = 5;
				frame = -1;
				stateChanged = true;
			}
			drawProgressBar();
			System.gc();
			break;
			// main Menu
		case 5:
			int maxMenuItems = 6;
			if (frame == 2) playSound(14);

			// Restarts clip 14 whenever it has stopped or another clip is current, keeping the
			// title music looping.
			if (sound == null || (sound != null && sound.getState() == Sound.SOUND_STOPPED) || currentSound != 2) playSound(14);
			drawMenuItems(102, maxMenuItems, 34, 128);
			// A key that is not the next one in the sequence resets it; after all four, unlocked
			// is set.
			if (isPressed(keyMasks[comboIndex])) {
				if (++comboIndex >= 4) {
					comboIndex = 0;
					unlocked = true;
					playSound(-1);
				}
			}
			else if (anyKeyPressed()) comboIndex = 0;
			bonusActive = unlocked;
			// Right soft key or fire (131584) selects the entry under menuCursor.
			if (isPressed(131584)) {
				stateChanged = true;
				switch (menuCursor) {
				case 0:
					// With progress already saved, a new game first asks for confirmation (message
					// 71).
					if (maxLevel > 0) showMessage(71);
					else {
						state = 21;
						fromCheckpoint = false;
					}
					break;
				case 1:
					state = 17;
					break;
				case 2: // Options
					previousState = state;
					state = 8;
					menuCursor = 0;
					break;
				case 3: // Help
					state = 23;
					frame = -1;
					break;
				case 4: // Credits
					state = 6;
					stateChanged = true;
					wipeHeight = 28;
					shakeTimer = 0;
					progress = 0;
					break;
				case 5: // Exit
					showMessage(30);
					break;
				}
				playSound(-1);
				// Leaving the title frees its image and reloads the game images that drawMenuItems
				// released for it.
				titleImage = null;
				System.gc();
				loadImages();
			} else updateMenuCursor(6);
			break;
			// credits
		case 6:
		{
			if (!stateChanged) progress++;

			if (isPressed(4608)) {
				shakeTimer += 0x40;
				stateChanged = true;
				progress = 0;
			}
			if (stateChanged) {
				stateChanged = false;
				clearScreen();
				screen.setClip(0, wipeHeight, 128, 64);
				// drawText returns the y after the last line in its high 16 bits; once that
				// reaches the clip top the text has scrolled out and the menu returns.
				wipeLimit = drawText(strings[28], 0, wipeHeight - shakeTimer
						+ 0, 128, 1) >> 16;
			}

			if (isPressed(65536) || wipeLimit <= wipeHeight) {
				state = 5;
				stateChanged = true;
			}

			// cmd top and down
			screen.setClip(0, 0, 128, 128);
			screen.fillRect(0, 0, 128, 28);
			int i = 0;
			screen.setClip(0, 96 - 4, 128, 40 - 4);
			screen.fillRect(0, 96 - 4, 128, 40 - 4);
			screen.setClip(0, 0, 128, 128);

			if (frame % 8 < 4) drawTriangle(64, 120, 4, 0xFF00FF00, true);
			break;
		}
		// State 8: settings; from the title both sound and messages are listed, from the pause
		// menu only sound.
		case 8: //settings
		{
			int itemCount = 1;
			if (previousState == 5) itemCount++;
			clearScreen();
			drawMenuItems(0xf, itemCount, 40, 128);
			if (isPressed(131584)) {
				if (menuCursor == 0) soundEnabled = !soundEnabled;
				else if (menuCursor == 1) messagesEnabled = !messagesEnabled;
			} else if (isPressed(65536)) {
				// Back saves the records and returns to the pause menu while a level is loaded,
				// otherwise to the title.
				state = hero == null? 5 : 12;
				stateChanged = true;
				saveRecords();
			} else updateMenuCursor(itemCount);
			break;
		}
		case 10:
			runLoadSequence();
			break;			
		// State 11: gameplay; right soft key pauses, and once unlocked a double tap on the 9 key
		// ends the level at once.
		case 11:
			if (levelDone) {
				levelDone = false;
				frame = -1;
				state = 14;
			} else {
				renderWorld();
				// On the first frame after a resume, the paused span is added to the start
				// timestamp.
				if(frame == 0 ) totalTime += now - lastTick; //update total time played on game start
			}
			if (frame > 1 && isPressed(131072)) {
				returnState = state;
				savedFrame = frame;
				state = 12;
				stateChanged = true;
				lastTick = now;
			}
			if (unlocked && isTapped(8192)) {
				frame = -1;
				state = 14;
			}
			// Folds the recent counters into the totals, but slot 15 takes the hero's current hit
			// points and slot 8 the elapsed seconds rather than sums.
			if (scoreDirty || state == 14) {
				for (int j = 0; j < 8; j++) {
					scoreCounts[j + 8] += scoreCounts[j];
					scoreCounts[j] = 0;
				}
				scoreCounts[15] = hero.hitPoints;
				scoreCounts[8] = elapsedSeconds;
				scoreDirty = false;
			}
			break;	
		// State 12: pause menu showing play time as mm:ss, with entries resume, settings, restart,
		// quit to title and exit.
		case 12:
		{
			clearScreen();
			drawMenuItems(0xf, 5, 56, 128);
			screen.setColor(0xff00);
			int minutes = (elapsedSeconds / 60) % 100;
			int seconds = elapsedSeconds % 60;
			String minText = minutes < 10? "0" + minutes : "" + minutes;
			String secText = seconds < 10? "0" + seconds : "" + seconds;
			drawText(minText + ":" + secText, 0, 90, 128, 1);
			// Left soft key moves to resume and fakes a fire press, so the check below resumes in
			// the same frame.
			if (isPressed(65536)) {
				menuCursor = 0;			
				keysPressed = 512;
			} 
			if (isPressed(131584)) {
				stateChanged = true;
				if (menuCursor == 0) {
					// savedFrame - 1 restores the saved frame after paint increments it.
					frame = savedFrame - 1;
					state = returnState;
					hudFlags = 47;
					if (returnState == 11) if (frame < 0) totalTime += (lastTick - totalTime); else totalTime += now - lastTick;
					// Play does not redraw the top band under an active message, so it is
					// repainted here before resuming.
					if (messageIndex >= 0 && messageTimer > 0 && messagesEnabled) {
						screen.setClip(0, 0, 128, 112);
						paletteIndex[10] = 0x04;                            
						screen.setColor(0);
						screen.fillRect(0, 0, 128, 16);
						drawText(strings[messageIndex], 1, 0, 128, 0);
					}
				} else if (menuCursor == 1) {
					previousState = state;
					state = 8;
					menuCursor = 0;
				} else {
					switch (menuCursor) {
					case 2:
						previousState = state;
						showMessage(89);
						break;
					case 3:
						showMessage(90);
						break;
					case 4:
						showMessage(30);
						break;
					}
				}
			} else updateMenuCursor(5);
			break;
		}
		// State 13: time over or defeat; continue reloads the level, from the checkpoint when one
		// is set, and counts a continue in score slot 14.
		case 13:
			if(frame == 0){
				lastTick = now;
			}
			if (hero != null) {
				playSound(16);
				progress = 0;
				unloadLevel();
				System.gc();
				Thread.yield();
			}
			if (frame >= 0) {
				clearScreen();
				drawText(strings[53], 0, 50, 128, 1);
			}
			if (isPressed(131072)) {
				fromCheckpoint = checkpointX > 0;
				frame = -1;
				scoreCounts[14]++;
				// restored keeps the score totals and the time base through the reload.
				restored = true;
				screen.setClip(0, 0, 128, 112);
				state = 10;
				stateChanged = false;
			} else if (isPressed(65536)) {
				state = 5;
				frame = -1;
				stateChanged = true;
				fromCheckpoint = false;
			}
			break;
		// State 14: level complete; the next level becomes reachable and the score screen follows.
		case 14:		
			playSound(15);
			unloadLevel();
			level++;
			if (maxLevel < level) maxLevel = level;
			state = 18;
			frame = -1;
			menuCursor++;
			break;
		// State 17: level select, listing reached levels plus the next one up to 7; once unlocked,
		// the 9 key opens all seven.
		case 17:
			fromCheckpoint = false;
			int levels = maxLevel + (maxLevel < 7? 1: 0);
			drawMenuItems(0xf, levels, 42, 128);
			if (isPressed(65536)) {
				state = 5;
				stateChanged = true;
			} else if (isPressed(131584)) {
				state = 10;
				stateChanged = true;
				level = menuCursor;
				frame = -1;
				playSound(-1);
				clearScreen();
			} else {
				if (unlocked && isPressed(8192)) {
					maxLevel = 7;
					stateChanged = true;
				}
				updateMenuCursor(maxLevel + (maxLevel < 7? 1: 0));
			}
			break;				
		// State 18: score screen drawn row by row by drawScores, saved on its first frame.
		case 18:			
			if (frame == 0) saveRecords();
			drawScores();
			// After 10 frames any key continues: past the last level to the ending, otherwise
			// straight into level select with the cursor on the next level and a faked fire press,
			// so the recursive call starts that level at once.
			if (anyKeyPressed()) if (frame > 10) if (level >= 7){
				frame = -1;
				state = 22;
			} else {		
				state = 17;
				menuCursor = level;
				stateChanged = false;
				keysPressed = 512;
				updateState();
			}
			break;		
		// State 20: transition with input cleared; for 8 frames the camera follows
		// Actor.targetScreenX/Y, then play resumes.
		case 20:
		{
			int tick = Actor.exitCount;
			Actor.exitCount++;
			resetInput();
			if (tick == 1) {
				viewDirty= true;
				if (level != 1) messageTimer = 0;
			}
			if (tick < 8) {
				followIndex = Actor.targetScreenX;
				followTarget = Actor.targetScreenY;
			} else if (tick == 8) {
				followIndex = -1;
				followTarget = -1;
				state = 11; // game
				hudFlags = 47;
				keysDown = 0;
				keysPressed = 0;
				pendingScene = 0;
			}
			renderWorld();

			if (tick == 8) {
				if (level == 0) hero.spawn(11, 0, 0);
				hudFlags = 47;
				frame = savedFrame - 1;
				// The time adjustment mirrors the one used when resuming from the pause menu.
				if (frame < 0) totalTime += (lastTick - totalTime); else totalTime += now - lastTick;
			}
			screen.setColor(0);
			screen.setClip(0, 0, 128, 128);
			if (!messageBand) screen.fillRect(0, 0, 128, 16);
			screen.fillRect(0, 112, 128, 16);
			break;
		}
		// State 26: shows a loading text until frame 30, then state 27.
		case 26:
			// Loading Splash
			if(stateChanged){
				stateChanged = false;
				clearScreen();
				drawText(strings[33], 10, 8, 108, 1);
			}
			if(frame > 30){
				state = 27;
				titleImage = null;
				frame = -1;
				stateChanged = true;
			}
			break;		
		// State 27: asks the message-70 question and frees the three loading strings that are no
		// longer needed.
		case 27:
			if (stateChanged) {
				stateChanged = false;
				clearScreen();
			}
			showMessage(70);
			strings[33] = strings[32] = strings[31] = null;
			break;
		// State 21: choose between two difficulties, then start at level 0 with maxLevel cleared.
		case 21:
			drawMenuItems(0xf, 2, 43, 128);
			if (isPressed(65536)) {
				state = 5;
				stateChanged = true;
			} else if (isPressed(131584)) {
				difficulty = menuCursor;
				level = 0;
				frame = -1;
				state = 10;
				stateChanged = true;
				playSound(-1);
				maxLevel = 0;
			} else updateMenuCursor(2);
			break;		
		// State 30: yes/no prompt; either soft key (196608) answers, the right one (131072)
		// meaning yes.
		case 30:
			clearScreen();
			drawText(strings[messageId], 0, 42, 128, 1);
			if (isPressed(196608)) {
				boolean yes = isPressed(131072);
				if (messageId == 70) {
					state = 2;
					stateChanged = true;
					frame = -1;
					// The first-run question sets whether sound is on and continues to main
					// loading.
					soundEnabled = yes;
				} else if (!yes) {
					state = previousState;
					stateChanged = true;
				} else {
					playSound(-1);
					// Yes to 71 opens difficulty choice, 89 restarts the level, 90 quits to the
					// title, 30 exits the application.
					if (messageId == 71) {
						state = 21;
						fromCheckpoint = false;
					} else if (messageId == 89) {
						unloadLevel();
						state = 10;
						fromCheckpoint = false;
						stateChanged = true;
						frame = -1;
					} else if (messageId == 90) {
						unloadLevel();
						state = 5;
						frame = -1;
					} else if (messageId == 30) running = false;
				}
			}
			break;
		// State 22: ending; frees the level, then shows the credits from frame 6.
		case 22:
			if (hero != null) {
				unloadLevel();
				System.gc();
				Thread.yield();
			}
			if (frame == 6) {
				state = 6;
				stateChanged = true;
				wipeHeight = 28;
				shakeTimer = 0;
				progress = 0;
				playSound(14);
			}
			break;
		// State 23: the best-score screen drawn by drawMenu, left by the left soft key.
		case 23:
			drawMenu();

			if(isPressed(65536)){
				state = 5;
				stateChanged = true;
			}
			break;
		}

		if(oldState == state)
			drawHelpText_dummy();
	}

	/**
	 * Loads a level over seven paints: frame 0 resets, 1 map, 2 objects, 3 and 4 tile sheets, 5
	 * object table, 6 places objects and starts play; buildObjects needs objectData from frame 2
	 * and resetObjects needs the hero from frame 5.
	 */
	private static final void runLoadSequence(){

		if(frame == 0){
			titleImage = null;
			System.gc();
			if (sound != null) sound.stop();
			messageTimer = -1;
			cameraMode = 0;
			shakeTimer = 0;
			waitUntil = 0;
			timeLimit = -1;
			pendingScene = 0;
			wipeLimit = 0;
			messageTimer = 0;
			Actor.pushTimer = 0;
			// A continue (restored) keeps the time base and the score totals; any other load
			// starts them afresh.
			if (!restored) totalTime = lastTick = now;
			for (int i = 0; i < 8; i++) {
				scoreCounts[i] = 0;
				if (!restored) scoreCounts[i + 8] = 0;
			}
			restored = false;
			progress = 10;
		}
		if(frame == 1){
			loadLevel();
			progress = 15;
		}

		if(frame == 3) loadTiles();
		if(frame == 4) loadTiles();
		if(frame == 2){
			loadObjects();
			progress = 75;
		}
		if(frame == 5){
			buildObjects();
			progress = 85;
		}

		if(frame == 6){
			resetObjects();
			progress = 0x64;
			// Without a checkpoint the checkpoint and flags start cleared.
			if(!fromCheckpoint){
				checkpointX = 0;
				for(int i = 0; i < 90; i++){
					savedFlags[i] = 0;
					savedFlagsCopy[i] = 0;
				}
			}
			frame = -1;
			hudFlags = 47;
			wipeHeight = 0;
			stateChanged = false;
			System.arraycopy(savedFlags, 0, savedFlagsCopy, 0, 90);
			state = 11; //game
		}

		if(stateChanged){
			clearScreen();
			paletteIndex[10] = 4;
			drawText(strings[63 + level], 0, 15, 128, 1);
			stateChanged = false;

		}
		drawProgressBar();
		System.gc();
	}

	private static final void renderWorld(){

		// Computed once per frame; every draw below clips under the top band while it is set.
		messageBand = messageIndex >= 0 && messageTimer > 0 && messagesEnabled;
		int lastIndex = objects.length;
		screenShift = Actor.hasTarget? 1 - screenShift : 0;
		screen.translate(0, screenShift);
		updateCamera(false);

		// Objects are activated or stored back only when the camera moved, or on the first frame.
		if(cameraMoved || frame == 0){
			for(int i = 0; i < objectCount; i++){
				// An inactive object is created when it is visible and bit 8 of record byte 4 is
				// set; an active one that went inactive or off-view writes its state back into
				// objectData, so reactivation resumes from there.
				if(objects[i] == null && isObjectVisible(cameraX, cameraY, i) && (objectData[objectOffsets[i] + 4] & 8) != 0){
					objects[i] = new Actor(i);
					objects[i].load(objectData, objectOffsets[i]);
				}else if(objects[i] != null && (!objects[i].active || !isObjectVisible(cameraX, cameraY, i))){
					objects[i].save(objectData, objectOffsets[i]);
					objects[i].deactivate();
				}
			}
		}
		drawMap(screen, cameraX, cameraY);

		// The hero updates before all other objects, then the level objects, then the extra slots
		// from objectCount up, where inactive actors are deactivated.
		hero.update();

		// update objects, remove inactive ones

		for(int i = 0; i < objectCount; i++){
			if(objects[i] != null && objects[i] != hero && objects[i].active)
				objects[i].update();
		}

		for(int i = objectCount; i < lastIndex; i++){
			if(objects[i] != null){
				if(objects[i].active)
					objects[i].update();
				else
					objects[i].deactivate();
			}
		}

		// On levels 3 and 4 actors with team set are drawn before the rest, placing them
		// underneath.
		if(level >= 3 && level <= 4){
			for(int i = 0; i < lastIndex; i++){
				if(objects[i] != null && objects[i].active && objects[i].team)
					objects[i].render(cameraX, cameraY);
			}
		}

		int actorTier = 0;
		int type = 0;
		// When the hero's parent has type 5 the parent is drawn right after the hero instead of in
		// its own slot.
		boolean lastLayer = hero.parent != null && hero.parent.type == 5;

		for(int i = 0; i < lastIndex; i++){
			if(objects[i] == null || !objects[i].active || objects[i].team)
				continue;

			if((objects[i] != hero || hero.state != 11) && (!lastLayer || objects[i] != hero.parent)){
				objects[i].render(cameraX, cameraY);
				if(lastLayer && objects[i] == hero)
					hero.parent.render(cameraX, cameraY);
			}
		}

		// A hero in state 11 is drawn after every other actor.
		if(hero.state == 11) hero.render(cameraX, cameraY);

		if(Actor.lastSpawn != null){
			Actor.lastSpawn.update();
			Actor.lastSpawn.render(cameraX, cameraY);
		}

		screen.setClip(0, 0, 128, 0x6f);

		//queued lines
		while(lineCount > 0){
			lineCount--;
			int clipY = messageBand? 16 : 0;
			screen.setClip(0, clipY, 128, 0x6f - clipY);
			screen.setColor(lines[lineCount * 5]);
			screen.drawLine(lines[lineCount * 5 + 1], lines[lineCount * 5 + 2], lines[lineCount * 5 + 3], lines[lineCount * 5 + 4]);
		}

		// Temporarily switches the hero to another animation state and frame so spawn places the
		// particle there, then restores both.
		if(Actor.phaseToggle != 0 && (hero.state == 0 || hero.state == 5 || hero.state == 33)){
			int oldAct = hero.state;
			int oldFrame = hero.frame;
			hero.state = hero.state >= 33? 39 : 26;
			hero.frame = animData[4][hero.state][2];
			Actor particle = hero.spawn(7, 1, 0);
			hero.state = oldAct;
			hero.frame = oldFrame;

			if(particle != null){
				particle.minX = -1;
				screen.setClip(0, 0, 128, 112);
				int clipY = messageBand? 16 : 0;
				screen.setClip(0, clipY, 128, 0x6f - clipY);
				screen.setColor(0xFF3C00);

				// Steps the particle up to ten times and plots a five-step trail starting at
				// flashIndex, so the trail moves along the path from frame to frame.
				for(int j = 0; j < 10 && j <= flashIndex + 4; j++){
					particle.update();
					if(j >= flashIndex){
						screen.fillRect((particle.posX >> 8) - cameraX, (particle.posY >> 8) - cameraY, 2, 2);
					}
				}
				flashIndex = (flashIndex + 1) % 10;
				particle.active = false;

				// The label blinks, shown on two frames out of four.
				if(frame % 4 < 2){
					paletteIndex[10] = 2;
					drawText(strings[61],
							(hero.posX >> 8) - cameraX - 10,
							(hero.posY >> 8) + hero.bounds[1] - cameraY - 12, 20,
							0);					
				}

			}
		}

		// The HUD is drawn without the judder offset.
		screen.translate(0, -screenShift);

		if(state == 11 || state == 13){ //game playing
			drawHud();
		}		

		//message overlay
		if(messageIndex >= 0 && messageTimer > 0 && messagesEnabled){
			messageTimer--;
			screen.setClip(0, 0, 128, 112);

			// The band is drawn once, when the timer reaches 39, and stays because world drawing
			// skips the band while it is active.
			if(messageTimer == 39){
				paletteIndex[10] = 4;
				screen.setColor(0);
				screen.fillRect(0, 0, 128, 16);
				drawText(strings[messageIndex], 1, 0, 128, 0);

			}

			// Halfway through certain messages a follow-up hint is chained by showHint.
			if(messageTimer == 20){
				if(messageIndex == 19){
					showHint(91);
				} else if(messageIndex == 22){
					showHint(92);
				} else if(messageIndex == 26){
					showHint(27);
				}
			}
			if(difficulty == 0 && messageTimer == 25){
				if(messageIndex == 12) showHint(13);
			}
		}
	}

	/**
	 * Queues message id; renderWorld decrements the timer to 39 on the next frame and draws the
	 * text then.
	 */
	static final void showHint(int id){

		messageIndex = id;
		messageTimer = 40;
		strings[id].length();
	}

	/**
	 * Draws s word-wrapped into width pixels from (x, y), one 8-pixel line per row, aligned left
	 * (0), centred (1) or right (2); returns (y after the last line << 16) | (x of the last drawn
	 * line minus 3, at least 0).
	 */
	public static final int drawText(String s, int x, int y, int width, int align){
		if(s == null) return y;
		if(pageStartFrame == 0 && pageMode > 0) pageStartFrame = frame;
		int outX = x;
		int lines = 0;
		int length = s.length();
		int start = 0;
		int i = 0;
		while(start < length){

			int currentWidth = 0;
			int lastSpace = -1;
			int spaceWidth = 0;			
			//until char overflow width
			while( i < length){
				char ch = s.charAt(i);
				// '^' forces a line break and is consumed.
				if(ch == '^'){
					i++;
					break;
				}
				int charId = charToGlyph(ch);
				int w = 0;				

				// Unknown characters take 4 pixels, glyphs their table width plus 1 spacing, and
				// ids beyond the table 5.
				if(charId < 0){
					w = 4;
				}else if(charId < fontWidths.length >> 2){
					w = fontWidths[2 + (charId << 2)] + 1;
				}else{
					w = 5;
				}

				// On overflow the line ends after the last space and its width excludes the rest;
				// a line without any space is not broken.
				if (currentWidth + w > width && lastSpace >= 0) {
					i = lastSpace;
					if (lastSpace > 0) i++;
					currentWidth = spaceWidth;
					break;
				}
				currentWidth += w;
				if(ch == ' '){ // SPACE
					lastSpace = i;
					spaceWidth = currentWidth;
				}
				i++;
			}

			// Lines far above or below the screen are skipped; in page mode each line is drawn
			// only on frame pageStartFrame + pageMode * line, so lines appear one after another
			// and remain because the screen is not cleared.
			if(y >= -8 && y <= 136 &&
					(pageMode == 0 || (pageMode > 0) && (pageStartFrame + pageMode * lines == frame)))
			{
				int drawX = x;
				if (align == 2) // right
					drawX += width - currentWidth;
				else if (align == 1) // center
					drawX += (width - currentWidth) / 2;
				outX = drawX - 3;
				int ci = start;
				while(ci < i){
					char ch = s.charAt(ci);
					int charId = charToGlyph(ch);
					if(charId == -2) break;
					if(charId == -1){
						drawX += 4;
					}else{
						// Glyphs come from sprite slot 10 with paletteIndex[10] as colour row,
						// which is reset to 0 after the string.
						drawFrame(charId, drawX, y, false, false, 10);
						drawX += charId < 0? 4 : charId < fontWidths.length >> 2? fontWidths[2 + (charId << 2)] + 1 : 5;					
					}
					ci++;
				}
			}

			start = i;
			if(i < length) lines++;
			y += 8;
		}

		paletteIndex[10] = 0;
		if(outX < 0) outX = 0;
		return (y << 16) | outX;
	}

	/**
	 * Maps a character to a font glyph id: '!'..'#' give 0..2, '*'..';' 4..21 and '?'..'Z' 22..49
	 * (so 'A' is 24), accented Latin-1 letters fall back to their base letter, '^' gives -2 and
	 * anything else, lowercase included, -1.
	 */
	static final int charToGlyph(int charCode){
		//Font TRANSLATE
		if (charCode < 128) {
			if (charCode == '^')
				charCode = -2;
			else if (charCode == '%')
				charCode = 50;
			else if (charCode == '{')
				charCode = 58;
			else if (charCode == '}')
				charCode = 57;
			else if (charCode >= '!' && charCode <= '#')
				charCode -= '!';
			else if (charCode == '\'')
				charCode = 3;
			else if (charCode >= '*' && charCode <= ';')
				charCode -= '&';
			else if (charCode >= '?' && charCode <= 'Z')
				charCode -= ')';
			else
				charCode = -1;
		} else {
			switch (charCode) {
			case 223:
				charCode = 56;
				break;

			case 220:
			case 252:
				charCode = 53;
				break;

			case 217:
			case 218:
			case 219:
			case 249:
			case 250:
			case 251:
				charCode = charToGlyph('U');
				break;

			case 214:
			case 246:
				charCode = 52;
				break;

			case 210:
			case 211:
			case 212:
			case 213:
			case 242:
			case 243:
			case 244:
			case 245:
				charCode = charToGlyph('O');
				break;

			case 200:
			case 201:
			case 202:
			case 203:
			case 232:
			case 233:
			case 234:
			case 235:
				charCode = charToGlyph('E');
				break;

			case 204:
			case 205:
			case 206:
			case 207:
			case 236:
			case 237:
			case 238:
			case 239:
				charCode = charToGlyph('I');
				break;

			case 241:
				charCode = charToGlyph('N');
				break;

			case 196:
			case 228:
				charCode = 51;
				break;

			case 191:
				charCode = 55;
				break;

			case 161:
				charCode = 54;
				break;

			case 192:
			case 193:
			case 194:
			case 195:
			case 224:
			case 225:
			case 226:
			case 227:
				charCode = charToGlyph('A');
				break;
			default:
				charCode = -1;
			}
		}
		return charCode;
	}

	public static final void clearScreen(){
		screen.setClip(0, 0, 128, 128);
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 128);
	}

	/**
	 * The bar is 36 pixels long, so progress 75 fills 75 * 36 / 100 = 27 pixels.
	 */
	public static final void drawProgressBar(){
		screen.setClip(0, 0, 128, 128);
		drawText(" " + strings[93], 0, 106, 128, 1);
		screen.setColor(0x3F7E3F);
		screen.fillRect(0x2e, 118 , progress * 36 / 100, 4);
		screen.setColor(0x7EFC7E);
		screen.drawRect(0x2e, 118, 36, 4);
	}

	//status menu

	private static final void drawMenuItems(int top, int count, int base, int width){
		if(stateChanged){
			clearScreen();
			menuCursor = 0;
		}
		if(state == 5){ //title screen
			clearScreen();
			screen.setClip(0, 0, 128, 128);
			if(titleImage == null){
				// The title image needs the memory of the game images, so they are dropped first;
				// leaving the title reloads them.
				menuImage = null;
				iconImage = null;
				spriteSheet = null;

				for(int i = 0; i < 16; i++)
					spriteImages[i] = null;

				System.gc();
				titleImage = loadImage(2);
			}
			if(titleImage != null) screen.drawImage(titleImage, 64, 0, 17);
			menuItems[0] = (byte)(menuCursor - 1);
			if(menuItems[0] < 0) menuItems[0] = (byte)(count - 1);
			menuItems[1] = (byte)(menuCursor);
			menuItems[2] = (byte)(menuCursor + 1);
			if(menuItems[2] > count - 1) menuItems[2] = 0;

			drawMenuItem(top, base, menuItems[1], width, true);
		}else{
			for(int i = 0; i < count; i++)
				drawMenuItem(top + i * 11, base, i, width, i == menuCursor);

		}
		if(stateChanged) stateChanged = false;
	}

	/**
	 * The parameter named x is the vertical text position and y the string index base; flags
	 * becomes the font colour row in paletteIndex[10].
	 */
	static final int drawMenuItemText(int x, int y, int index, int width, int flags){
		paletteIndex[10] = flags;
		if (state == 17) {
			String content = strings[42] + (index + 1);
			return drawText(content, 44, x, width, 0);
		}
		String content = strings[index + y];
		if (state == 5) {
			// The title entry is framed by '{' and '}' glyphs whose spacing alternates every four
			// frames.
			boolean blink = frame % 8 < 4;
			content = (blink? "{  " : "{ ") + content + (blink? "  }" : " }");
		}
		if (state == 8) {
			if (index == 0) {
				content += soundEnabled? strings[45] : strings[46]; 
			} else if (index == 1) {
				content += messagesEnabled? strings[45] : strings[46];
			}
		}
		return drawText(content, 0, x, width, 1);
	}

	static final int drawMenuItem(int x, int y, int index, int width, boolean selected){
		int flags = 0;
		// Title entry 1 is drawn with colour row 3 while no level has been reached, the entry
		// updateMenuCursor skips.
		if (state == 5 && maxLevel == 0 && index == 1) {
			flags = 3;
		} else
			flags = selected ? 4 : 0;
		return drawMenuItemText(x, y, index, width, flags);
	}

	private static final void drawFooter(String s1, String s2){
		screen.setClip(0, 117, 128, 11);
		if(s1 != null) drawText(s1, 1, 119, 127, 0);
		if(s2 != null) drawText(s2, 1, 119, 127, 2);
	}

	//gameplay

	static final void onPlayerHit(){
		if(shakeTimer == 0){
			scoreCounts[5]++;
			playSound(17);
		}

		shakeTimer = difficulty >= 1? 150 : 100;
	}

	/**
	 * Queues at most five lines per frame; further calls are dropped until renderWorld drains the
	 * queue.
	 */
	public static final void addLine(int x1, int y1, int x2, int y2, int color){
		if(lineCount < 5){
			lines[lineCount * 5] = color;
			lines[lineCount * 5 + 1] = x1;
			lines[lineCount * 5 + 2] = y1;
			lines[lineCount * 5 + 3] = x2;
			lines[lineCount * 5 + 4] = y2;
			lineCount++;
		}
	}

	//drawSprite

	static final void drawSprite(DirectGraphics g, Image img, int srcX, int srcY, int width, int height, int flags, int x, int y, int anchor){
		int clipY = messageBand? 16 : 0;
		if(y < clipY){
			if(y + height <= clipY) return;
			screen.setClip(x, clipY, width, height - (clipY - y));
		}else{
			screen.setClip(x, y, width, height);
		}
		int moveX;
		// DirectGraphics flips the whole image, so a mirrored source must be located from the far
		// edge: with image width 64, srcX 8 and width 8 the piece sits at 48..55, giving an offset
		// of x - 48; 180 (0xb4) is the rotation equal to both flips.
		if((flags & DirectGraphics.FLIP_HORIZONTAL) != 0 || flags == 0xb4)  //mirror
			moveX = x - (img.getWidth() - srcX - width);
		else
			moveX = x - srcX;

		int moveY;
		if((flags & DirectGraphics.FLIP_VERTICAL) != 0 || flags == 0xb4) //flip vertically
			moveY = y - (img.getHeight() - srcY - height);
		else
			moveY = y - srcY;

		g.drawImage(img, moveX, moveY, 20, flags);
	}

	//build the HUD background image
	static final void loadIcons(){
		// Needs spriteSheet to be loaded; it runs after loadImages in state 2.
		Graphics mut = hudImage.getGraphics();
		mut.setColor(0);
		mut.fillRect(0, 0, 128, 16);
		mut.setColor(10, 146, 129);
		mut.drawRect(0, 0, 14, 15);
		mut.drawRect(17, 0, 43, 8);
		mut.drawRect(21 - 4, 0 + 8, 43, 7);
		mut.drawRect(17, 8, 4, 7);
		mut.drawRect(17, 10, 4, 3);
		mut.drawRect(16 + 8 * 5, 8, 4, 7);
		mut.drawRect(16 + 8 * 5, 10, 4, 3);
		mut.drawRect(16 + 8 * 6 - 1, 0, 17, 15);
		mut.drawRect(16 + 8 * 8 + 3, 0, 44, 15);
		mut.drawRect(21 - 2, 0 + 2, 39, 4); //bar

		mut.setClip(25, 10, 27, 5);
		mut.drawImage(spriteSheet, 25, 0 - 4, 20);
		mut.setClip(116, 11, 13, 4);
		mut.drawImage(spriteSheet, 90, 0 + 1, 20);
		mut.setClip(66, 3, 11, 11);
		mut.drawImage(spriteSheet, 0, 0 - 4, 0);
	}

	/**
	 * Draws the HUD below the play area and the optional timer or kill counter above it, then
	 * clears hudFlags.
	 */
	public static final void drawHud(){

		screen.setClip(0, 0, 128, 128);
		int newTime = (int)((now - totalTime) / 1000L);
		if(timeLimit >= 0 && !messageBand){
			// Remaining time shows steadily while 30 seconds or more remain and blinks three
			// frames in six after that; once exceeded, play ends in state 13.
			if(timeLimit >= newTime + 30 || frame % 6 < 3){
				screen.setColor(0xFF0000);
				int minutes = (int)(timeLimit - newTime) / 60;
				int seconds = (int)(timeLimit - newTime) % 60;
				StringBuffer sb = new StringBuffer();
				if(minutes < 10)
					sb.append('0').append(minutes);
				else
					sb.append(minutes);
				sb.append(':');
				if(seconds < 10)
					sb.append('0').append(seconds);
				else
					sb.append(seconds);

				paletteIndex[10] = 2;
				drawText(sb.toString(), 96, 4, 128, 0);	//timer
				screen.setClip(0, 0, 128, 128);
			}
			if(timeLimit < newTime){
				state = 13;
				frame = -1;
			}
		}else if((level == 4 || level == 6) && !messageBand){

			// Levels 4 and 6 show a kill count against a target of 6 or 2.
			drawFrame(level == 4? 21 : 22, 90, 9, false, false, 0);
			paletteIndex[10] = 2;
			int killTarget = level == 4? 6 : 2;
			drawText(" " + Actor.killCount + "/" + killTarget, 96, 4, 128, 0);
			screen.setClip(0, 0, 128, 128);
		}

		screen.setClip(0, 112, 128, 16);

		if(hudFlags == 47) screen.drawImage(hudImage, 0, 112, 20);

		if((hudFlags & 0x20) != 0 && wipeLimit == 0){
			if(hero.onScreen || hero.team){
				drawSprite(directScreen, spriteSheet, 13, 0, 13, 14, 0, 1, 113, 20);
			}else{
				drawSprite(directScreen, spriteSheet, 0, 0, 13, 14, 0, 1, 113, 20);
			}
		}

		if ((hudFlags & 2) != 0 && !Actor.nearPlayer) {
			// Hit points are clamped to 0..9 and scaled to 38 pixels, so 6 hit points fill 25.
			int hitpoints = hero.hitPoints;
			if(hitpoints > 9)
				hitpoints = 9;
			else if(hitpoints < 0)
				hitpoints = 0;
			
			screen.setClip(0x14, 0x73, 38, 3);
			screen.setColor(0);
			screen.fillRect(0x14, 0x73, 38, 3);
			screen.setColor(0x25FA25);
			screen.fillRect(0x14, 0x73, 38 * hitpoints / 9, 3);
		}

		if ((hudFlags & 0x10) != 0 && Actor.nearPlayer) {
			screen.setClip(0x14, 0x73, 38, 3);
			screen.setColor(0);
			screen.fillRect(0x14, 0x73, 38, 3);
			screen.setColor(0x2525FA);
			screen.fillRect(0x14, 0x73, 38 * Actor.nearTimer * 4 / 5 / 38, 3);
		}

		screen.setClip(0x16, 0x79, 34, 6);
		screen.drawImage(hudImage, 0, 112, 0);
		// The shakeTimer bar is scaled by the maximum set in onPlayerHit for the same difficulty.
		int maxHintCount = difficulty >= 1? 150 : 100;
		if(shakeTimer > 1){
			if(frame % 4 < 2)
				screen.setColor(0xA80000);
			else{
				screen.setColor(0xFF0000);
				screen.setClip(0x16, 0x79, 34 * shakeTimer / maxHintCount, 6);
				screen.fillRect(0x16, 0x79, 34, 6);
				screen.setClip(0, 0, 128, 112);
				screen.drawRect(0, 0, 0x7f, 0x6f);
			}
		}
		if(shakeTimer > 1 && frame % 4 < 2){
			screen.setClip(0x19, 0x7a, 27 * shakeTimer / maxHintCount, 5);
			screen.drawImage(spriteSheet, -2, 108, 20);
		}else{
			screen.setClip(0x19, 0x7a, 27, 5);
			screen.drawImage(spriteSheet, 0x19, 108, 20);
		}
		if(shakeTimer > 0) shakeTimer--;
		if((hudFlags & 1) != 0 || Actor.alertFlag){
			drawSprite(directScreen, hudImage, 16 + 8 * 8 + 3, 0, 45, 16, 0, 16 + 8 * 8 + 3, 112, 20);
			if (Actor.phaseToggle == 0 && hero.isBoss) {

				int reloads = Actor.reloads;
				int ammo = Actor.ammo;
				
				drawSprite(directScreen, spriteSheet, 26, 0, 24, 10, 0, 88, 115, 20);
				drawSprite(directScreen, spriteSheet, 39, 10, 2 * ammo, 3, 0, 99, 121, 20);
				drawSprite(directScreen, spriteSheet, 56 + reloads * 3, 0, 3, 5, 0, 122, 116, 20);

			} else if (Actor.phaseToggle == 1) {
				
				int lives = Actor.lives;

				if (Actor.alertFlag && frame % 4 < 2) {
					drawSprite(directScreen, spriteSheet, 50, 0, 6, 10, 0, 88, 115, 20);
				} else
					drawSprite(directScreen, spriteSheet, 50, 0, 6, 10, 0, 88, 115, 20);
				drawSprite(directScreen, spriteSheet, 56 + lives * 3, 0, 3, 5, 0, 100, 120, 20);
			}
		}
		if(hudFlags == 47 || elapsedSeconds != newTime){
			elapsedSeconds = newTime;
		}

		if(wipeHeight > 0){
			int wipeStep;
			// The animated element grows three pixels per frame since waitUntil and disappears
			// five frames after it.
			if((wipeStep = (int)(frame - waitUntil)) > wipeHeight) wipeStep = 0;
			drawSprite(directScreen, spriteSheet, 66, 7, 11, 11, 0, 66, 115, 0);
			drawSprite(directScreen, spriteSheet, 55, 7, wipeStep * 3 - 1, 11, 0, 66, 115, 0);
			if((frame - waitUntil) > 4) wipeHeight = 0;
		}
		hudFlags = 0;
	}

	/**
	 * Loads the three shared images if absent, then fills each sprite slot by its type: 94 and 97
	 * share an image, 95, 98 and 99 load palette records 2, 1 and 0.
	 */
	private static final void loadImages() {
		if (spriteSheet == null)
			spriteSheet = loadImage(3);
		if (iconImage == null)
			iconImage = loadImage(8);
		if (menuImage == null)
			menuImage = loadImage(0);
		for (int i = 0; i < 16; i++) {
			switch (spriteType[i]) {
			case 94:
				spriteImages[i] = menuImage;
				break;

			case 95:
				loadPalette(2, i);
				break;

			case 97:
				spriteImages[i] = iconImage;
				break;

			case 98:
				loadPalette(1, i);
				break;

			case 99:
				loadPalette(0, i);
				break;
				
			default:
				break;
			}
			if (spriteImages[i] != null) {
				spriteWidth[i] = spriteImages[i].getWidth();
				spriteHeight[i] = spriteImages[i].getHeight();
			}
		}
	}

	/**
	 * Reads every sprite descriptor of /d.b record 0; each is preceded by its length, so slots not
	 * wanted in the current loadingPhase are skipped.
	 */
	private static final void loadTileData(){
		try{
			DataInputStream dis = openResource("/d.b", 0);

			int count = dis.readUnsignedShort();

			typeStart = new byte[count + 1];
			for(int i = 0; i < count; i++){
				int len = dis.readUnsignedShort();
				if((!loadingPhase || i == 0xa) && (loadingPhase || i != 0xa)){
					readSprite(dis, i);
				}else{
					dis.skip(len);
				}
			}

			fontWidths = spritePixels[0xa];
			dis.close();
		}catch(Exception e){}
	}

	/**
	 * /d.b record 1 holds all levels' object records behind a table of cumulative end offsets;
	 * level n reads from end[n-1] (0 for level 0) to end[n].
	 */
	private static final void loadObjects(){
		try{
			int off = 0;
			byte[] offsets = null;
			DataInputStream dis = openResource("/d.b", 1);
			offsets = new byte[dis.readUnsignedShort() * 4];
			dis.readFully(offsets, 0, offsets.length);
			if(level > 0)
				off = readBigEndian(offsets, (level - 1) * 4, 4, true);
			int len = readBigEndian(offsets, level * 4, 4, true) - off;
			dis.skip(off);
			objectData = new byte[len];
			dis.readFully(objectData, 0, len);

			dis.close();
		}
		catch(Exception xcp){ }
	}

	/**
	 * Places each existing object from its record, then snaps the camera to the hero's page and
	 * redraws the whole view.
	 */
	public static final void resetObjects(){
		try{
			for(int i = 0; i < objectCount; i++){
				if(objects[i] != null)
					objects[i].load(objectData, objectOffsets[i]);
			}
			updateCamera(true);
			alwaysDraw = true;

		}catch(Exception e){ }
	}

	/**
	 * Strings are stored in upper case because charToGlyph has no lowercase glyphs.
	 */
	static final void loadStrings(){

		try{
			DataInputStream dis = openResource("/d.b", 2);

			int count = dis.readUnsignedShort();
			if(strings == null) strings = new String[count];
			for(int i = 0; i < count; i++){
				strings[i] = dis.readUTF().toUpperCase();
			}
			dis.close();

			int i = strings[28].indexOf("|");
			// The '|' in string 28 is replaced by the MIDlet-Version application property.
			strings[28] = strings[28].substring(0, i) + SC3.instance.getAppProperty("MIDlet-Version") + strings[28].substring(i + 1);

		}catch(Exception e){ }
	}

	/**
	 * Builds the object tables from objectData: each record has a two-byte length, the type at
	 * byte 2 (type 4 is the hero) and the activity rectangle at bytes 6..12.
	 */
	public static final void buildObjects(){

		//setup

		objectCount = readBigEndian(objectData, 0, 2, true);
		objectBounds = new short[objectCount][];
		objects = new Actor[objectCount + 8];
		objectOffsets = new int[objectCount];
		int index = 2;
		int types = typeStart.length;

		// resetActorTypeCounts
		for(int i = 0; i < types; i++)
			typeStart[i] = 0;

		//creation of permanent objects

		for(int i = 0; i < objectCount; i++){
			objectOffsets[i] = index;
			typeStart[objectData[index + 2] + 1]++;
			if(objectData[index + 2] == 4){
				hero = new Actor();
				hero.slot = (byte)i;
				objects[i] = hero;
				mainActor = hero;
			}

			//area in which the object is active
			objectBounds[i] = new short[4];
			// Byte 6 carries the high four bits of x in its low nibble and of y in its high
			// nibble: byte 6 = 0x12, byte 7 = 0x40 and byte 8 = 0x10 give x = 512 + 64 = 576 and y
			// = 256 + 16 = 272, to which the signed bytes 9..12 are added.
			int screenX = ((objectData[index + 6]     & 15) <<  8) + (objectData[index + 6 + 1] & 255);
			int screenY = ((objectData[index + 6] >> 4 & 15) <<  8) + (objectData[index + 6 + 2] & 255);
			objectBounds[i][0] = (short)(screenX + objectData[index + 6 + 3]);
			objectBounds[i][1] = (short)(screenY + objectData[index + 6 + 4]);
			objectBounds[i][2] = (short)(screenX + objectData[index + 6 + 5]);
			objectBounds[i][3] = (short)(screenY + objectData[index + 6 + 6]);
			// The length excludes its own two bytes.
			index += 2 + readBigEndian(objectData, index, 2, true);
		}

		// Prefix sums: counts of 2 for type 0 and 3 for type 1 give typeStart 0, 2, 5 and so on.
		for(int i = 1; i < types; i++)
			typeStart[i] += typeStart[i - 1];

	}

	/**
	 * Deactivates all actors and drops every level reference so the garbage collector can reclaim
	 * the level before the next load.
	 */
	public static final void unloadLevel(){
		// remove instances
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) objects[i].deactivate();			
			if (i < objectCount) objectBounds[i] = null;
		}
		for (int i = 0; i < 10; i++)
			Actor.actorPool[i] = null;

		objects = null;
		objectBounds = null;
		objectOffsets = null;
		hero = null;
		mainActor = null;
		messageTimer = 0;
		objectData = null;
		clipBounds = null;
		Actor.focusActor = null;
		Actor.lastSpawn = null;
		followIndex = -1;

		// remove level map
		tileAttributes = null;
		mapData = null;
		clipBounds = null;
		tileSheet = null;
		altTileSheet = null;
		overlayImage = null;
		Actor.inputCooldown = 0;
		System.gc();
	}

	/**
	 * Objects with bit 4 of record byte 4 are always visible; others must overlap the current
	 * 128x112 page (or the exact camera rectangle in free mode and transitions), so camera x 300
	 * tests 256..384.
	 */
	private static final boolean isObjectVisible(int x, int y, int index){
		
		if ((objectData[objectOffsets[index] + 4] & 4) != 0) return true;

		int left = x - x % 128;
		int top = y - y % 112;
		if (cameraMode == 2 || state == 20) {
			left = x;
			top = y;					
		}	
		return left <= objectBounds[index][2] && top <= objectBounds[index][3] &&
			(left + 128 >= objectBounds[index][0] && top + 112 >= objectBounds[index][1]);		
	}

	/**
	 * Forces the current screen to redraw in full and restarts the incremental score and help
	 * screens.
	 */
	public final void showNotify(){
		stateChanged = true;
		if (state == 18) frame = 0;
		if(state == 23) frame = 0;
		resetInput();
	}

	/**
	 * Stops sound and pauses play or a transition, recording the time so the pause is not counted.
	 */
	public final void hideNotify(){
		resetInput();
		if(sound != null) sound.stop();
		if(state == 11 || state == 20 || state == 19){
			//pause the game
			if(state == 11) lastTick = now; //remember time
			returnState = state;
			state = 12;
			savedFrame = frame;
		}
	}

	private static final void loadRecords(){
		// Set even when no store exists yet, so later saves create one.
		recordsLoaded = true;
		try{
			RecordStore rs = RecordStore.openRecordStore("SC3CT", false);
			if(rs == null)
				return;
			rs.getRecord(1, recordBuffer, 0);
			rs.closeRecordStore();
			for(int i = 0; i < 7; i++)
				bestScores[i] = (recordBuffer[1 + (i << 1)] << 8) + (recordBuffer[0 + (i << 1)] & 0xFF);

			maxLevel = recordBuffer[14];
			difficulty = recordBuffer[15];
		}catch(Exception e){ }
	}

	/**
	 * Recreates the store on each save so the data stays record 1; score 300 is written as bytes
	 * 44 and 1.
	 */
	public static final void saveRecords(){
		if(!recordsLoaded) return;
		for(int i = 0; i < 7; i++){
			recordBuffer[(i << 1) + 0] = (byte)bestScores[i];
			recordBuffer[(i << 1) + 1] = (byte)((bestScores[i] & 0xFF00) >> 8);
		}

		recordBuffer[14] = (byte)maxLevel;
		recordBuffer[15] = (byte)difficulty;
		if (level == 7) recordBuffer[16] = 1;

		try{
			RecordStore.deleteRecordStore("SC3CT");
		}catch(Exception e){ }

		try{
			RecordStore rs = RecordStore.openRecordStore("SC3CT", true);
			rs.addRecord(recordBuffer, 0, recordBuffer.length);
			rs.closeRecordStore();
		}catch(Exception e){ }
	}

	/**
	 * Reads count bytes most significant first: bytes 01 02 give 258.
	 */
	static final int readBigEndian(byte[] data, int offset, int count, boolean flag){
		int value = 0;
		for(int i = 0; i < count; i++)
			value = value << 8 | data[offset + i] & 0xFF;
		return value;
	}
	
	///////////////////////////////////////////////////////
	//keys handling

	private static final void updateKeys(){
		keyTimer++;

		keysPressed = ~lastKeys & keysDown;
		lastKeys = keysDown;

		if(keysPressed != 0){

			if(pendingKey != 0 && keyTimer < 4 && pendingKey == keysPressed){
				keysRepeat = keysPressed;
				pendingKey = 0;
			}else{
				keyTimer = 0;
				keysRepeat = 0;
				pendingKey = keysPressed;
			}

		}else if(keysRepeat != 0){
			keysRepeat = 0;
		}
	}

	/**
	 * A press replaces the held set, so only the latest key is held; repeats add to it.
	 */
	protected final void keyPressed(int key){
		keysDown = mapKey(key);
	}

	protected final void keyRepeated(int key){
		keysDown |= mapKey(key);
	}

	protected final void keyReleased(int key){
		// A key updateKeys has already seen is cleared at once; otherwise the release waits for
		// the end of paint so the press is not lost.
		if((lastKeys & mapKey(key)) != 0){
			keysDown &= ~mapKey(key);
		}else{
			keysReleased |= mapKey(key);
		}
	}

	static final boolean anyKeyPressed(){

		if(keysPressed != 0)
			return true;

		return false;
	}

	static final boolean isHeld(int key){

		if((keysDown & key) != 0)
			return true;

		return false;
	}

	static final boolean isTapped(int key){

		if((keysRepeat & key) != 0)
			return true;

		return false;
	}

	static final boolean isPressed(int key){

		if((keysPressed & key) != 0)
			return true;

		return false;
	}

	static final void resetInput(){

		keysReleased = keyTimer = lastKeys = keysDown = keysPressed = keysRepeat = pendingKey = 0;
	}

	/**
	 * Maps key codes, including the game-action codes and alternative codes, to single bits; any
	 * other key gives 0x40000000, which none of the masks used here test but which still counts
	 * for anyKeyPressed.
	 */
	private static final int mapKey(int key){

		switch(key){

		case -7: // right soft key
		case 22:
			return 131072;

		case -6: // left soft key
		case 21:
			return 65536;

		case -5: // fire
		case 20:
		case 40:
		case KEY_NUM5:
			return 512;

		case -4: // right
		case 5:
		case 45:
		case KEY_NUM6:
			return 1024;

		case -3: // left
		case 2:
		case 39:
		case KEY_NUM4:
			return 256;

		case -2: // down
		case 6:
		case 41:
		case KEY_NUM8:
			return 4096;

		case -1: // up
		case 1:
		case KEY_NUM2:
		case 233:
			return 64;

		case 23:
			return 262144;

		case 34:
		case KEY_NUM3:
			return 128;

		case KEY_POUND:
			return 32768;

		case 38:
		case KEY_NUM1:
			return 32;

		case KEY_STAR:
		case 43:
		case 249:
			return 16384;

		case KEY_NUM0:
		case 224:
			return 16;

		case KEY_NUM7:
		case 232:
			return 2048;

		case KEY_NUM9:
		case 231:
			return 8192;
			
		default:
			return 0x40000000;
		}
	}

	//Score

	static final void drawScores(){

		int totalScore = 0;
		int y = 0;
		if(frame == 0){
			clearScreen();
			screen.setColor(0x428046);
			screen.drawLine(0, 0x10 - 1, 128, 0x10 - 1);
			screen.drawLine(0, 0x64, 128, 0x64);
		}
		if(frame == 1) drawText(level <= 6? strings[74] : strings[75], 0, 4, 128, 1);
		y = 18;
		int i = 0;
		for(; i < 8; i++){
			int score = scoreCounts[i + 8] * scoreWeights[i];
			if(i == 0){
				// The time row starts at 1500 minus one per second and stops at -90: 200 seconds
				// give 1300, three hits in row 5 give -45.
				score += 1500;
				if(score < -scoreLimit) score = -scoreLimit;
			}
			if(score < -1500) score = -1500;
			totalScore += score;
			if(frame == 0 + i + 2){
				drawText(strings[76 + i], 8, y, 60, 0);
				drawText("" + scoreCounts[i + 8], 48, y, 36, 2);
				drawText("" + score, 84, y, 36, 2);
			}
			y += 10;
		}

		y += 4;
		y += 14;
		if(frame == 0 + i + 3) 
			drawText(strings[73], 0, y, 128, 1); 

		// The total never drops below 0 before it is compared with the best score.
		if(totalScore < 0) totalScore = 0;
		if(bestScores[level - 1] < totalScore)
			bestScores[level - 1] = totalScore;
		if(frame == 0 + i + 2){
			drawText(strings[84], 48, 103, 36, 2);
			drawText("" + totalScore, 84, 103, 36, 2);
		}
	}

	//soft key labels for the current state
	public final static void drawHelpText_dummy(){
		// Soft key labels for states that show them; state 11 shows none.
		switch(state){
		case 5:
			drawFooter("", strings[50]);
			return;
		case 6:
		case 15:
		case 23:
			drawFooter(strings[51], "");
			break;
		case 8:
			drawFooter(strings[51], strings[52]);
			return;
		case 9:
		case 24:
		case 25:
		case 30:
			drawFooter(strings[47], strings[48]);
			return;
		case 11:
			return;
		case 12:
		case 17:
		case 21:
			drawFooter(strings[49], strings[50]);
			return;
		case 13:
			if(frame >= 0){
				drawFooter(strings[54], strings[55]);
				return;
			}
			break;
		default:
			break;
		}
	}
		
	/**
	 * Resource files hold an int count, count + 1 int offsets relative to the data after the
	 * table, then the records; the returned stream sits at the start of recordId and the caller
	 * closes it.
	 */
	public final static DataInputStream openResource(String path, int recordId) throws IOException {
			
		resourceOffsets = null;
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
    				
		resourceCount = dis.readInt();
		resourceOffsets = new int[resourceCount + 1];
		
		for (int i = 0; i < resourceCount + 1; i++)
			resourceOffsets[i] = dis.readInt();
	        
		dis.skip(resourceOffsets[recordId]);
		return dis;
	}
	
	/**
	 * Decodes record index of /g.b as an image, returning null if reading or decoding fails.
	 */
	final static Image loadImage(int index){
		try {
			DataInputStream dis = openResource("/g.b", index);
			byte[] byteData = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
			dis.readFully(byteData);
			dis.close();
			return Image.createImage(byteData, 0, byteData.length);
		} catch (Exception xcp) { 
			return null;
		}
	}
	
    /**
     * Reads three tables into slot id: four-byte source rectangles, frames of four-byte parts
     * (rectangle, flip, dx, dy) with optional extra bytes flagged 0x80 and 0x40, and animations.
     */
    public final static void readSprite(DataInputStream dis, int id) throws Exception {

		int type = dis.readUnsignedShort();
		int sheetSize = dis.readUnsignedShort();
		spriteType[id] = type;

		//Read Tileset info
		spritePixels[id] = new byte[sheetSize * 4];
		for (int i = 0; i < sheetSize; i++)
			for (int j = 0; j < 4; j++)
				spritePixels[id][i * 4 + j] = (byte) dis.readUnsignedByte();
	
		//Read Tile Info
		sheetSize = dis.readUnsignedShort();
		spriteExtra[id] = new byte[sheetSize * 8];
		spriteFrames[id] = new byte[sheetSize][];
		for (int i = 0; i < sheetSize; i++) {
			int num = dis.readUnsignedByte();		//tile frame flags
			int count = dis.readUnsignedByte();		//tile frame count
			spriteFrames[id][i] = new byte[count * 4];
			dis.readFully(spriteFrames[id][i], 0, count * 4);
			if ((num & 0x80) != 0) dis.readFully(spriteExtra[id], i * 8, 4);
			if ((num & 0x40) != 0) dis.readFully(spriteExtra[id], i * 8 + 4, 4);
		}
	
		//Read Animation Data
		sheetSize = dis.readUnsignedShort();
		animCounts[id] = new byte[sheetSize];
		animData[id] = new byte[sheetSize][];
		animFlags[id] = new byte[sheetSize];
		animOffsets[id] = new short[sheetSize * 4];
		for (int i = 0; i < sheetSize; i++) {
		    int num = dis.readUnsignedByte(); 		//anim record size
		    int count = dis.readUnsignedByte();	//anim frame count
		    animCounts[id][i] = (byte) count;
		    animData[id][i] = new byte[count * 2];
		    dis.readFully(animData[id][i], 0, count * 2);
		    animFlags[id][i] = (byte) dis.readUnsignedByte();
		    // The short count is what remains of the record after its count byte, frames and flag
		    // byte: a record of 10 with 2 frames holds (10 - 1 - 4 - 1) / 2 = 2 shorts.
		    count = (num - 1 - count * 2 - 1) / 2;
		    for (int j = 0; j < count; j++)
		    	animOffsets[id][i * 4 + j] = dis.readShort();
		}
	}
	
	/**
	 * Draws every part of frame frameId of slot id at (x, y); the flag named vFlip negates x
	 * offsets and toggles flip bit 2, the flag named hFlip negates y offsets and toggles bit 1.
	 */
	public final static void drawFrame(int frameId, int x, int y, boolean vFlip, boolean hFlip, int id){
		if(frameId < 0) return;
		if(frameData[id] == null && spriteImages[id] == null) return;
		int clipY = messageBand? 16 : 0;
		byte[] parts = spriteFrames[id][frameId];
		for (int i = 0; i < parts.length; i += 4) {
			
			int tile = parts[i] & 0xFF;
			tile *= 4;
			int flip = parts[i + 1] & 0xFF;
			int sx = spritePixels[id][tile] & 0xFF;
			int sy = spritePixels[id][tile + 1] & 0xFF;
			int w = spritePixels[id][tile + 2] & 0xFF;
			int h = spritePixels[id][tile + 3] & 0xFF;
			int xx = x, yy = y;
			if (vFlip) {
				xx -= parts[i + 2];
				flip ^= 2;
			} else
				xx += parts[i + 2];
			if (hFlip) {
				yy -= parts[i + 3];
				flip ^= 1;
			} else
				yy += parts[i + 3];
			
			// A flipped part is shifted by its size so it stays on the same side of its anchor.
			if ((flip & 2) != 0)
				xx -= w;
			if ((flip & 1) != 0)
				yy -= h;
			
			int transform = 0;
            switch (flip) {
            case 0:    transform = 0; break;// Invert False : mirror false
            case 1:    transform = DirectGraphics.FLIP_VERTICAL; break;// Invert True : mirror false
            case 2:    transform = DirectGraphics.FLIP_HORIZONTAL; break;// Invert False : mirror True
            case 3:    transform = 180; break;// Invert True : mirror True
            }
            
			// Image slots are clipped to the image and to the 112-pixel play area; palette slots
			// are decoded by drawPaletteRow with the part's rectangle index.
			if(frameData[id] == null){
				if (yy >= 112)
					continue;
				if (sx + w > spriteWidth[id]) w = spriteWidth[id] - sx;
				if (sy + h > spriteHeight[id]) h = spriteHeight[id] - sy;
				if (w <= 0 || h <= 0)
					continue;

				if (yy + h >= 112) h = 112 - yy;

				drawSprite(directScreen, spriteImages[id], sx, sy, w, h, transform, xx, yy, 20);
			}else{
				int offset = tile >> 2;
				if(spriteType[id] != 95){
					screen.setClip(0, clipY, 128, 0x6f - clipY);	
				}else{
					if(state == 11 || state == 20){
						screen.setClip(0, 0, 128, 112);
					}else{				
						screen.setClip(0, 0, 128, 128);	
					}				
				}

				drawPaletteRow(offset, w, h, xx, yy, transform, id);
			}
		}
	}

	/**
	 * Each data byte holds a colour index in its low bitDepth bits and a run length above them;
	 * bitMask keeps the low bits, so bitDepth 4 gives mask 15.
	 */
	private static final void readPalette(DataInputStream dis, int id){
		try{

			bitDepth[id] = dis.read() & 0xff;
			dataLength[id] = dis.readInt();
			bitMask[id] = 255 >> 8 - bitDepth[id];
			paletteW[id] = dis.read() & 0xff;
			paletteH[id] = dis.read() & 0xff;

			/* Read Palette */
			paletteData[id] = new short[paletteW[id] * paletteH[id]];
			for(int palette = 0; palette < paletteW[id]; palette++)
				for(int color = 0; color < paletteH[id]; color++)
					paletteData[id][palette * paletteH[id] + color] = (short)dis.readUnsignedShort();

			/* Read Frame Data */
			frameData[id] = new byte[dataLength[id]];
			dis.readFully(frameData[id]);

			paletteIndex[id] = 0;

			if(paletteTable[id] == null){
				paletteTable[id] = new short[paletteW[id]][][];
				for(int palette = 0; palette < paletteW[id]; palette++){
					paletteTable[id][palette] = new short[paletteH[id]][];
					for(int color = 0; color < paletteH[id]; color++){
						// Each run table repeats one colour (255 >> bitDepth) + 1 times, the
						// longest run, so a run becomes a single arraycopy.
						paletteTable[id][palette][color] = new short[(255 >> bitDepth[id]) + 1];
						for(int i = 0; i <= 255 >> bitDepth[id]; i++)
							paletteTable[id][palette][color][i] = paletteData[id][palette * paletteH[id] + color];

					}
				}
			}

		}catch(Exception e){ }
	}

	/**
	 * Loads record index of /8.b into slot id once; a slot whose frameData is present is left as
	 * is.
	 */
	public final static void loadPalette(int index, int id){
		if(frameData[id] != null) return;

		try{			
			//palette load
			DataInputStream dis = openResource("/8.b", index);
            dis.readInt();

			readPalette(dis, id);
			frameCount[id] = dis.readUnsignedShort();		
			frameOffsets[id] = new int[frameCount[id]];

			for(int i = 0; i < frameCount[id]; i++){
				frameOffsets[id][i] = dis.readInt();
			}
			dis.close();

			}catch(Exception xcp){ }

		System.gc();
	}

	/**
	 * Decodes the compressed pixels of rectangle frameId into a buffer and draws them: byte 0x35
	 * with bitDepth 4 is a run of 3 + 1 = 4 pixels of colour 5, while a zero run writes one pixel.
	 */
	public final static void drawPaletteRow(int frameId, int width, int height, int x, int y, int transform, int id){
		if(frameId >= spritePixels[id].length || paletteIndex[id] < 0) return;
		drawWidth[id] = width;
		drawHeight[id] = height;

		if(drawWidth[id] <= 0 || drawHeight[id] <= 0) return;

		int area = drawWidth[id] * drawHeight[id];

		int index = 0;
		// Frames larger than the shared buffer get an array of their own.
		if(area > drawBuffer.length)
			currentBuffer = new short[area];
		else
			currentBuffer = drawBuffer;
          
		short[][] pTable = paletteTable[id][paletteIndex[id]];

		int pos = frameOffsets[id][frameId];
		while(index < area){
			int run;
			if((run = (frameData[id][pos] & 0xff) >> bitDepth[id]) == 0){
				currentBuffer[index++] = paletteData[id][(frameData[id][pos++] & bitMask[id]) + paletteH[id] * paletteIndex[id]];
			}else{
				System.arraycopy(pTable[frameData[id][pos++] & bitMask[id]], 0, currentBuffer, index, ++run);
				index += run;
			}
		}

		// The pixels are 16-bit ARGB 4444 values, and transform carries the same flip or rotate
		// flags that drawFrame picks.
		directScreen.drawPixels(currentBuffer, true, 0, drawWidth[id], x, y, drawWidth[id], drawHeight[id], transform, 4444);
		// The field is cleared so an oversized buffer can be collected after drawing.
		currentBuffer = null;
	}
	
}
