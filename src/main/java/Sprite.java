import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palette sprite sheet: modules of palette indexes, frames that place modules, and sequences of
 * frames. Images are built per palette from the ARGB rows in pixelRows.
 */
final class Sprite
{
	static Sprite currentSheet;
	static Image currentImages[][];

	/** [palette][module] */
	Image images[][];
	/** [palette][colour], ARGB */
	int pixelRows[][];
	/** Number of palettes. */
	int frameCount;
	/** [sequence] = frames, then frame and duration for each. */
	byte sequences[][];
	int sequenceCount;
	/** [module] = palette indexes, row by row. */
	byte modules[][];
	int moduleWidths[];
	/** [frame] = parts, rectangle x, y, w, h, then module, dx, dy for each part. */
	byte frames[][];
	private int step;
	private Vector blocks;

	Sprite(int palettes)
	{
		pixelRows = new int[palettes][];
	}

	int frameCount(int s)
	{
		// The mask keeps counts of 128 to 255 positive.
		return sequences[s][0] & 0xff;
	}

	int stepSequence(int s)
	{
		return frameCount(s);
	}

	int frameDuration(int s, int f)
	{
		// A sequence is a count, then frame and duration pairs: in { 2, 0, 2, 1, 1 }, frame 0
		// lasts 2 and frame 1 lasts 1.
		return sequences[s][2 + 2 * f] & 0xff;
	}

	void setStep(int palette)
	{
		step = palette;
	}

	private Image module(int palette, int m)
	{
		// Images are built on first use and cached per palette. A module not yet built still needs
		// modules, so call release only after everything to be drawn is built.
		if (images == null)
			images = new Image[frameCount][];
		if (images[palette] == null)
			images[palette] = new Image[modules.length];
		if (images[palette][m] == null)
		{
			byte pixels[] = modules[m];
			int argb[] = new int[pixels.length];
			for (int i = 0; i < pixels.length; i++)
				argb[i] = pixelRows[palette][pixels[i] & 0xff];
			// Height is the byte count over the width: 12 bytes 4 wide gives 4 by 3. Passing true
			// keeps the alpha.
			images[palette][m] = Image.createRGBImage(argb, moduleWidths[m], pixels.length / moduleWidths[m], true);
		}
		return images[palette][m];
	}

	/** Builds modules first to last (-1: to the end) in the given palette. */
	void buildImage(int palette, int first, int last, int flags)
	{
		if (last < 0)
			last = modules.length - 1;
		for (int m = first; m <= last; m++)
			module(palette, m);
	}

	/** Queues modules first to last of a palette; prepare builds them. */
	void addBlock(int palette, int first, int last, int flags, int target)
	{
		if (blocks == null)
			blocks = new Vector();
		// flags and target are not kept.
		blocks.addElement(new int[] { palette, first, last });
	}

	void prepare()
	{
		for (int i = 0; blocks != null && i < blocks.size(); i++)
		{
			int block[] = (int[]) blocks.elementAt(i);
			buildImage(block[0], block[1], block[2], -1);
		}
		// The queue is dropped so that a later prepare does not build the same blocks again.
		blocks = null;
	}

	/** Frees the palette indexes once the images are built. */
	void release()
	{
		modules = null;
	}

	/** Builds the modules that the frames of sequence s use. */
	void loadSequence(int s, int palette, int flags, int flags1, int target)
	{
		for (int f = 0; f < frameCount(s); f++)
		{
			byte frame[] = frames[sequences[s][1 + 2 * f] & 0xff];
			// Parts start at byte 5, after the count and the 4-byte rectangle, and take 3 bytes
			// each.
			for (int i = 5; i < frame.length; i += 3)
				module(palette, frame[i] & 0xff);
		}
		currentImages = images;
	}

	void unload()
	{
		images = null;
	}

	void clearCache()
	{
		unload();
		release();
	}

	void drawFrame(Graphics g, int s, int f, int x, int y, int scale, int ox, int oy)
	{
		drawFrameOnly(g, sequences[s][1 + 2 * f] & 0xff, x, y, scale, ox, oy);
	}

	void drawSequence(Graphics g, int s, int x, int y, int scale)
	{
		for (int f = 0; f < frameCount(s); f++)
			drawFrame(g, s, f, x, y, scale, 0, 0);
	}

	/** Scale 1 draws the frame mirrored about x. */
	void drawFrameOnly(Graphics g, int f, int x, int y, int scale, int ox, int oy)
	{
		byte frame[] = frames[f];
		for (int i = 5; i < frame.length; i += 3)
		{
			// This always uses the palette set by setStep, not a parameter.
			Image image = module(step, frame[i] & 0xff);
			int dx = frame[i + 1] + ox;
			int dy = frame[i + 2] + oy;
			if (scale == 1)
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - dx - image.getWidth(), y + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	void fillCorners(int corners[], int s, int f, int x, int y, int scale, int ox, int oy)
	{
		fillFrameCorners(corners, sequences[s][1 + 2 * f] & 0xff, x, y, scale, ox, oy);
	}

	/** Corners of all the frames of sequence s together. */
	void fillSequenceCorners(int corners[], int s, int x, int y, int scale)
	{
		int frame[] = new int[4];
		for (int f = 0; f < frameCount(s); f++)
		{
			fillCorners(frame, s, f, x, y, scale, 0, 0);
			for (int i = 0; i < 4; i++)
				if (f == 0 || (i < 2 ? frame[i] < corners[i] : frame[i] > corners[i]))
					corners[i] = frame[i];
		}
	}

	/** Left, top, right, bottom of the frame's rectangle, in and out in 24.8 fixed point. */
	void fillFrameCorners(int corners[], int f, int x, int y, int scale, int ox, int oy)
	{
		byte frame[] = frames[f];
		int left = frame[1] + ox;
		if (scale == 1)
			left = -left - frame[3];
		corners[0] = x + (left << 8);
		// + binds before <<, so frame[2] + oy is shifted as a whole.
		corners[1] = y + (frame[2] + oy << 8);
		corners[2] = corners[0] + (frame[3] << 8);
		corners[3] = corners[1] + (frame[4] << 8);
	}
}
