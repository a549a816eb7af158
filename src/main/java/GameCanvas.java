import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable
{
	static int playerCount = 4;
	static int extraCount = 0;
	static int spareIndex = 0;
	/**
	 * Indexed by player number, 1 to playerCount; index 0 is not used here.
	 */
	static MapUnit players[] = new MapUnit[5];
	static Sprite sprites[] = new Sprite[20];
	static Sprite2 actors[] = new Sprite2[5];
	static Sprite2 sprites2[] = new Sprite2[11];
	static short spawnTable[];
	static byte saveData[] = new byte[4];
	static int playerIndex = 1;
	static int currentUnit = 1;
	static int hudHeight = 20;

	// turn and walk
	static int cameraX;
	static int cameraY;
	static int moveBudget;
	static boolean atJunction;
	static boolean arrowShown;
	static boolean arrowBehind;
	static int arrowDirection = -1;
	static int segmentIndex;
	static int bitIndex = -1;
	static int gameMode;
	static boolean relocatePending;
	static boolean movingSquareAhead;
	static int movingSquareSteps;
	static boolean meetsPlayer;
	static int metPlayer;
	static int meetSteps;
	static int roundResult;
	static int pathResult;
	static boolean stepCursor;
	static boolean active;
	static boolean isRunning;
	static boolean snapToCentre;
	static boolean musicOn = true;
	static boolean buttonPressed[] = new boolean[4];
	static boolean buttonReleased[] = new boolean[4];

	// frame loop
	static long frameDelta;
	static long gameTime;
	static int frameCount;
	static int cursorX;
	static int cursorY;
	static int cursorIndex;

	// flags that only guard states this game does not enter
	static int gameState;
	static int cardPhase;
	static int selectedIndex;
	static int shakeStart;
	static int shakeDuration;
	static boolean finished;
	static boolean effectActive;
	static boolean animating;
	static boolean turnOver;
	static boolean dialogOpen;
	static boolean lastEntityShown;
	static boolean followMode;
	static boolean frameSkip;
	static boolean bossAlive;
	static boolean dealt;
	static boolean exited;
	static boolean hovered;
	static boolean fadeOut;
	static boolean fullScreenPending;
	static boolean dirty = true;
	static boolean effectsEnabled = true;
	static boolean flags[] = new boolean[4];
	static boolean achieved[] = new boolean[5];
	static byte primaryData[] = new byte[4];
	static byte levelData[] = new byte[4];
	static byte excludedTypes[] = new byte[4];
	static int positions[][] = new int[4][];

	private static boolean exiting;
	private static boolean started;
	private static boolean hudChoosing;
	/**
	 * Set by the event thread in keyPressed and taken once per frame by update, so a second key
	 * before the next frame replaces the first.
	 */
	private static volatile int keyAction;
	private static Graphics graphics;
	private Thread thread;

	GameCanvas()
	{
		setFullScreenMode(true);
		if (musicOn)
		{
			GloftDEHO.initPlayers(1, 1);
			GloftDEHO.openResource("/14");
			GloftDEHO.loadMidi(0);
			GloftDEHO.closeResource();
			GloftDEHO.playMidi(0, 0, 0);
		}
	}

	public void run()
	{
		// Kept so that shutdown can join this thread.
		thread = Thread.currentThread();
		load();
		long last = System.currentTimeMillis();
		while (!exiting)
		{
			long now = System.currentTimeMillis();
			// Capped so that a camera pan moves at most 16 px a frame.
			frameDelta = Math.min(now - last, 100);
			last = now;
			gameTime += frameDelta;
			update();
			repaint();
			serviceRepaints();
			frameCount++;
			try
			{
				// At most about 25 frames a second. frameDelta still counts the real time between
				// frames, up to the cap.
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** Loads level 0 and puts player 1 on the start tile, the camera on it. */
	static void load()
	{
		GloftDEHO.loadTables("/11", 0, 1, 2);
		GloftDEHO.loadSection("/12", 0, 0, true);
		GloftDEHO.openResource("/13");
		for (int i = 0; i < playerCount; i++)
		{
			// Sheet i belongs to player i + 1 and is built in palette i.
			loadLayerWithCollisions(0, sprites, i, false, false);
			sprites[i].setStep(i);
			sprites[i].buildImage(i, 0, -1, -1);
		}
		Sprite hud[] = new Sprite[1];
		loadLayerWithCollisions(1, hud, 0, false, false);
		// drawBadge draws the widget in slot 10.
		createWidget(0, 10, hud, sprites2);
		GloftDEHO.closeResource();

		LevelMap.loadBlockTables();
		loadBoard(0);
		new LevelMap(0, false, false);
		for (int i = 0; i < playerCount; i++)
			positions[i] = players[i + 1].pos;
		LevelMap.buildPathNodes();
		LevelMap.assignSpawns();
		LevelMap.findPlayerEntity();
		LevelMap.updateSpawnPositions();
		LevelMap.computePathStates();

		MapUnit unit = players[playerIndex];
		unit.hasMoves = true;
		int view[] = viewOf(unit.pos[0], unit.pos[1]);
		LevelMap.camX = view[0];
		LevelMap.camY = view[1];
		// Until this is set, paint draws nothing.
		started = true;
	}

	/**
	 * Board graph of a level: levelStats (8 bytes), the segment bytes, per node a count and that
	 * many little-endian shorts, then the square cells and the relocation cells, each a count and
	 * x, y pairs.
	 */
	private static void loadBoard(int level)
	{
		GloftDEHO.openResource("/15");
		GloftDEHO.seekEntry(level);
		GloftDEHO.readBytes(LevelMap.levelStats, 0, 8);
		// levelStats[7] is the length of the segment bytes, and levelStats[6] is the number of
		// nodes.
		LevelMap.segmentDefs = new byte[LevelMap.levelStats[7]];
		GloftDEHO.readBytes(LevelMap.segmentDefs, 0, LevelMap.segmentDefs.length);
		LevelMap.tileIndexLists = new short[LevelMap.levelStats[6]][];
		for (int i = 0; i < LevelMap.tileIndexLists.length; i++)
		{
			LevelMap.tileIndexLists[i] = new short[GloftDEHO.readUByte()];
			for (int j = 0; j < LevelMap.tileIndexLists[i].length; j++)
				LevelMap.tileIndexLists[i][j] = (short) GloftDEHO.readUShort();
		}
		LevelMap.spawnCells = readCells();
		LevelMap.relocateCells = readCells();
		GloftDEHO.closeResource();
	}

	private static byte[][] readCells()
	{
		// At most 255 cells, each an x, y byte pair.
		byte cells[][] = new byte[GloftDEHO.readUByte()][2];
		for (int i = 0; i < cells.length; i++)
			GloftDEHO.readBytes(cells[i], 0, 2);
		return cells;
	}

	/** Tile sheet: its palettes come from elsewhere (LevelMap.loadLayerImages). */
	static void loadLayer(int entry, Sprite sheets[], int slot, boolean flag, boolean flag1, int palettes)
	{
		GloftDEHO.seekEntry(entry);
		sheets[slot] = readSheet(new Sprite(palettes));
	}

	/** Entity sheet: its own palettes first, then modules, frames with their rectangles, sequences. */
	static void loadLayerWithCollisions(int entry, Sprite sheets[], int slot, boolean flag, boolean flag1)
	{
		Sprite sheet = new Sprite(256);
		// loadLayerImages must leave the stream at the module count that readSheet reads next.
		LevelMap.loadLayerImages(entry, sheet);
		sheets[slot] = readSheet(sheet);
	}

	private static Sprite readSheet(Sprite sheet)
	{
		sheet.modules = new byte[GloftDEHO.readUByte()][];
		sheet.moduleWidths = new int[sheet.modules.length];
		for (int m = 0; m < sheet.modules.length; m++)
		{
			sheet.moduleWidths[m] = GloftDEHO.readUByte();
			// A module takes width times height bytes: 4 wide and 3 high takes 12.
			sheet.modules[m] = new byte[sheet.moduleWidths[m] * GloftDEHO.readUByte()];
			GloftDEHO.readBytes(sheet.modules[m], 0, sheet.modules[m].length);
		}
		// A frame has a 4-byte rectangle and 3 bytes per part, so a frame of 2 parts is 1 + 4 + 6
		// = 11 bytes.
		sheet.frames = readLists(4, 3);
		// A sequence has 2 bytes per frame: the frame index and its duration.
		sheet.sequences = readLists(0, 2);
		sheet.sequenceCount = sheet.sequences.length;
		return sheet;
	}

	/** A count, then per list: its length, a head of fixed size, and that many records. */
	private static byte[][] readLists(int head, int record)
	{
		byte lists[][] = new byte[GloftDEHO.readUByte()][];
		for (int i = 0; i < lists.length; i++)
		{
			int n = GloftDEHO.readUByte();
			lists[i] = new byte[1 + head + n * record];
			// Counts above 127 turn negative here, so readers mask them with 0xff.
			lists[i][0] = (byte) n;
			for (int j = 1; j < lists[i].length; j++)
				lists[i][j] = (byte) GloftDEHO.readByte();
		}
		return lists;
	}

	/** One frame of play: the roll, the walk, the junction choice and the end of the turn. */
	static void update()
	{
		MapUnit unit = players[playerIndex];
		int action = keyAction;
		keyAction = 0;
		if (atJunction)
		{
			int branches = LevelMap.tileIndexLists[unit.pathIndex].length;
			if (action == LEFT || action == RIGHT)
			{
				// Adding branches - 1 steps back one without going negative: with 3 branches, LEFT
				// from 0 gives 2.
				segmentIndex = (segmentIndex + (action == RIGHT ? 1 : branches - 1)) % branches;
				LevelMap.updateBranchArrow(playerIndex);
			}
			else if (action == FIRE)
			{
				// The chosen branch moves to cameraX and segmentIndex restarts at 0 for the next
				// junction, both before loadPath.
				cameraX = segmentIndex;
				segmentIndex = 0;
				unit.loadPath();
				arrowShown = false;
				refreshHud(false);
				if (musicOn)
					GloftDEHO.playMidi(0, 0, 0);
				scanAhead(unit);
			}
		}
		else if (moveBudget > 0)
		{
			unit.advance(unit.moveMode);
			// Both sides count steps left, so the flag is raised as the walker reaches the moving
			// square.
			if (movingSquareAhead && moveBudget == movingSquareSteps)
			{
				movingSquareAhead = false;
				relocatePending = true;
			}
			// While a pan runs the camera is left to it; after that it follows by up to 16 px a
			// frame.
			if (LevelMap.cameraPanDone)
				centerCamera(0, false);
		}
		else if (unit.hasMoves)
		{
			// FIRE is ignored while the camera is still panning to the player.
			if (action == FIRE && LevelMap.cameraPanDone)
			{
				// The upper bound is excluded, so pips run 1 to 6. Each pip is 2 tiles, so 4 pips
				// walk 8.
				int pips = GloftDEHO.randomRange(1, 7);
				moveBudget = pips * 2;
				unit.pending = unit.shownCount = pips;
				unit.hasMoves = false;
				if (unit.stepsLeft == 0)
				{
					unit.pathDone = true;
					unit.pathIndex = unit.pathSlot;
				}
				unit.loadPath();
				scanAhead(unit);
			}
		}
		else
			endTurn();
	}

	/** Looks ahead along the walk; movingSquareAhead tells that it passes the moving square. */
	private static void scanAhead(MapUnit unit)
	{
		movingSquareAhead = false;
		unit.simulatePath(moveBudget, true);
		// from steps taken to steps left when the walker stands on the square
		movingSquareSteps = moveBudget - movingSquareSteps;
	}

	private static void endTurn()
	{
		if (relocatePending)
		{
			short square[] = LevelMap.entityData[LevelMap.pendingIdx];
			LevelMap.placeActorAt(square[5], square[6], false, square[5], square[6]);
		}
		LevelMap.moveCount++;
		// Players go from 1 to playerCount and wrap: with 4 players, player 4 hands to player 1.
		playerIndex = currentUnit = playerIndex % playerCount + 1;
		// Only in the first round, while moveCount is below playerCount, is each player placed on
		// the board.
		if (LevelMap.moveCount < playerCount)
			LevelMap.placeActor(playerIndex, -1, false);
		players[playerIndex].hasMoves = true;
		// With time 0, the distance alone sets how long the pan takes.
		centerCamera(0, true);
	}

	/** Camera position that shows world point x, y in the middle of the play area. */
	private static int[] viewOf(int x, int y)
	{
		int view[] = new int[2];
		LevelMap.tileToScreen(x, y, view);
		// 120 and 140 are half of 240 and half of 280, the screen height less the two 20 px bars.
		view[0] -= 120;
		view[1] -= 140;
		return view;
	}

	/** Pans to the current player, or without pan moves towards it by at most 16 px an axis. */
	static void centerCamera(int time, boolean pan)
	{
		MapUnit unit = players[playerIndex];
		if (pan)
		{
			// A tile is 64 world units.
			scrollToTile(unit.pos[0] >> 6, unit.pos[1] >> 6, time);
			return;
		}
		int view[] = viewOf(unit.pos[0], unit.pos[1]);
		LevelMap.camX += GloftDEHO.clamp(view[0] - LevelMap.camX, -16, 16);
		LevelMap.camY += GloftDEHO.clamp(view[1] - LevelMap.camY, -16, 16);
	}

	/** Pans to tile x, y in at least time ms, slow enough to stay within 16 px a frame. */
	static void scrollToTile(int x, int y, int time)
	{
		// Adding 32 aims at the centre of the tile.
		int view[] = viewOf((x << 6) + 32, (y << 6) + 32);
		int distance = Math.max(Math.abs(view[0] - LevelMap.camX), Math.abs(view[1] - LevelMap.camY));
		// At 8 ms a pixel, 200 px pans in at least 1601 ms. The + 1 keeps the time above 0 when
		// the camera is already there.
		LevelMap.panCamera(view[0], view[1], Math.max(time, distance * 8 + 1));
	}

	static void refreshHud(boolean choosing)
	{
		hudChoosing = choosing;
	}

	protected void paint(Graphics g)
	{
		if (!started)
			return;
		graphics = g;
		LevelMap.render(g);
		// The clip is reset so the bars cover the full screen, whatever clip render left.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, hudHeight);
		g.fillRect(0, 320 - hudHeight, 240, hudHeight);
		g.setColor(0xFFFFFF);
		// Player numbers start at 1 and text indexes at 0, so player 1 shows text 0.
		g.drawString(GloftDEHO.getText(playerIndex - 1), 120, 2, Graphics.TOP | Graphics.HCENTER);
		if (hudChoosing)
		{
			// segmentIndex + 1 numbers the branches from 1. The text sits 2 px into the bottom
			// bar.
			g.drawString(GloftDEHO.getText(5) + " " + (segmentIndex + 1), 120, 322 - hudHeight, Graphics.TOP | Graphics.HCENTER);
			GloftDEHO.drawArrow(g, 70, 310, 3, 0xFFFF00, true, true);
			GloftDEHO.drawArrow(g, 170, 310, 3, 0xFFFF00, true, false);
		}
		else
			g.drawString(GloftDEHO.getText(4) + " " + saveData[playerIndex - 1], 120, 322 - hudHeight, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode)
	{
		keyAction = getGameAction(keyCode);
	}

	protected void hideNotify()
	{
		if (musicOn)
			GloftDEHO.suspendMusic(0);
	}

	protected void showNotify()
	{
		if (musicOn)
			GloftDEHO.resumeMusic(0);
	}

	/** Ends the frame loop, waits for it and frees what run made. */
	void shutdown()
	{
		exiting = true;
		try
		{
			// A join from the loop's own thread would never return.
			if (thread != null && thread != Thread.currentThread())
				thread.join();
		}
		catch (InterruptedException e)
		{
		}
		// This is cleared after the join, so update no longer runs on the cleared map.
		started = false;
		LevelMap.clearMap();
		if (musicOn)
			GloftDEHO.releasePlayers();
		// no players left for the screen's hide and show
		musicOn = false;
	}

	static void setExiting(boolean exit)
	{
		exiting = exit;
	}

	static void createWidget(int sheet, int slot, Sprite sheets[], Sprite2 widgets[])
	{
		widgets[slot] = new Sprite2(sheets[sheet], 0, 0, null);
	}

	/** Draws widgets[index] with sequence s at x, y, and advances it. */
	static void drawWidget(Graphics g, int index, int s, int x, int y, Sprite2 widgets[], boolean advance)
	{
		Sprite2 widget = widgets[index];
		widget.setSequence(s);
		widget.posX = x << 8;
		widget.posY = y << 8;
		widget.paint(g);
		if (advance)
			widget.advanceFrame();
	}

	static void drawBadge(int icon, int x, int y)
	{
		drawWidget(graphics, 10, icon, x, y, sprites2, true);
	}

	static void resetActor(int i)
	{
		sprites2[i].frame = 0;
		sprites2[i].subFrame = 0;
	}

	static boolean isActorDone(int i)
	{
		return sprites2[i].isLastFrame();
	}

	static int elapsedSince(int time)
	{
		// The int cast wraps after 2^31 ms of game time, about 24.8 days.
		return (int) gameTime - time;
	}

	/** The player (0 to 3) that an entity follows, from its follow field. */
	static int indexOfTile(int entity)
	{
		return LevelMap.entityData[entity][10] - 1;
	}

	static boolean isUnusedValue(byte values[], int index)
	{
		return values[index] == -1;
	}

	static void addUnitHealth(int player, int amount, boolean show)
	{
		addUnitHealth(player, amount);
		if (show)
			players[player].showEnergy();
	}

	static void addUnitHealth(int player, int amount)
	{
		players[player].extraCount += amount;
	}
}
