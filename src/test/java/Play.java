import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Plays the game as its frame loop does: the key, the update, then the paint. */
final class Play
{
	static GameCanvas canvas;
	static Image screen = Image.createImage(240, 320);
	private static int frames;

	static void start()
	{
		canvas = new GameCanvas();
		GameCanvas.load();
	}

	static void frame()
	{
		// Stops a test whose loop never ends.
		if (++frames > 20000)
			throw new AssertionError("the game is stuck");
		// 40 ms matches the frame loop's sleep.
		GameCanvas.frameDelta = 40;
		GameCanvas.update();
		canvas.paint(screen.getGraphics());
	}

	static void press(int action)
	{
		// Going through a key code and back lets keyPressed map the key as it does on the device.
		canvas.keyPressed(canvas.getKeyCode(action));
		frame();
	}

	/** One frame as a player plays it: FIRE when the game waits for it. */
	static void play()
	{
		MapUnit unit = GameCanvas.players[GameCanvas.playerIndex];
		// Sends FIRE only where update acts on it; otherwise runs a plain frame.
		if (GameCanvas.atJunction || unit.hasMoves && LevelMap.cameraPanDone)
			press(Canvas.FIRE);
		else
			frame();
	}

	static int cell(MapUnit unit)
	{
		return (unit.pos[0] >> 6) << 8 | unit.pos[1] >> 6;
	}

	/** The cell reached from x, y on node after the given tiles, taking branch there. */
	static int along(int x, int y, int node, int branch, int tiles)
	{
		while (tiles > 0)
		{
			// Only the first node takes the given branch; later nodes take branch 0.
			int entry = LevelMap.tileIndexLists[node][branch];
			int segment = LevelMap.segmentDefs[entry & 0xff];
			// Bits 5 to 7 of a segment are the direction, and bits 0 to 4 are the length in tiles.
			int dir = segment >> 5 & 7;
			int n = Math.min(segment & 0x1f, tiles);
			x += MapUnit.DIRS[dir * 2] * n;
			y += MapUnit.DIRS[dir * 2 + 1] * n;
			tiles -= n;
			// The entry's high byte is the next node.
			node = entry >> 8;
			branch = 0;
		}
		return x << 8 | y;
	}

	/** Pixels of the given colour on the screen within the rectangle. */
	static int count(int colour, int x, int y, int w, int h)
	{
		int rgb[] = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < rgb.length; i++)
			if (rgb[i] == colour)
				n++;
		return n;
	}
}
