/*
 * Serves as the MIDlet entry point and as a shared static toolkit for the game. startApp creates
 * one GameCanvas, shows it and runs it on its own thread, and destroyApp sets the exit flag and
 * shuts it down. Resources are read through one shared stream whose byte position is tracked in
 * pos, so openResource must come before seekEntry, readEntry and the little-endian readers, and
 * each of these moves the same cursor. That cursor feeds the trig tables, the string sections and
 * the MIDI data that the single player slot plays, suspends and resumes through the mStates codes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GloftDEHO extends MIDlet
{
	static GloftDEHO instance = null;
	static GameCanvas screen = null;
	
	private static Display display = null;
	private static byte[] buf;
	private static InputStream in;
	private static String resName;
	/**
	 * Index of the open resource: offsets[i] is where entry i starts, counted from basePos, the
	 * first byte after the header (4 + 4 * numEntries).
	 */
	private static int numEntries, offsets[], basePos, sizes[];
	/**
	 * Bytes consumed since the stream was opened; seekEntry compares it with the target to choose
	 * between skipping forward and reopening.
	 */
	private static int pos;
	private static Random random;
	private static int[] sinTable, cosTable, fineSinTable;
	static int curveX, curveY;
	private static int stringCount;
	static byte[] m0Text, m1Text, m2Text;
	static int m0TextOffsets[], m1TextOffsets[], m2TextOffsets[];
	static String m0TextArray[], m1TextArray[], m2TextArray[];
	static int lastStringIndex = -1;
	private static int midiCount;
	private static byte midiArray[][];
	private static int playersSize[];
	private static Player mPlayers[];
	/**
	 * Length in seconds of one pass of each sound id, used by isPlaying to estimate when looped
	 * playback ends.
	 */
	private static int trackSeconds[] = { 0x1b, 4, 0, 0, 0, 0, 0, 0x16 };
	private static long startTime = 0;
	private static int playingSound[];
	private static int soundPlayers[];
	// Player states: 0 stopped, 2 ready, 3 playing, 4 suspended
	static int mStates[];
	private static int mVolumes[];	
	private static int mLoops[];
	
	public GloftDEHO() { instance = this; }
	
	public final void startApp()
	{
		if (display == null) display = Display.getDisplay(this);
		// Only the first start builds the canvas and its thread; a later start after a pause just
		// shows it again, so the thread is never started twice.
		if (screen == null)
		{
			screen = new GameCanvas();
			display.setCurrent(screen);
			new Thread(screen).start();
		}
		else
			display.setCurrent(screen);
	}
	
	public final void pauseApp() {}
	
	public final void destroyApp(boolean unconditional)
	{
		GameCanvas.setExiting(true);
		if (screen != null) screen.shutdown();
		notifyDestroyed();
	}
	
	public static void drawArrow(Graphics graphics, int x, int y, int size4, int color, boolean useFirstColor, boolean fromRight)
	{
		// dir mirrors the arrow so that x is always the tip: a white triangle 3 px deep with a
		// one-pixel coloured triangle inside it, e.g. x=10, dir=1 gives outer
		// (10,y),(7,y-3),(7,y+3) and inner (9,y),(8,y-1),(8,y+1).
		int dir = fromRight ? -1 : 1;
		
		graphics.setColor(0xFFFFFF);
		graphics.fillTriangle(x, y, x - dir * 3, y - 3, x - dir * 3, y + 3);
		
		graphics.setColor(color);
		graphics.fillTriangle(x - dir, y, x - dir * 2, y - 1, x - dir * 2, y + 1);
	}
	
	static boolean openResource(String path)
	{
		try
		{
			// The same String reference keeps the open stream, its position and its index; a
			// different reference always reopens.
			if (path == resName)
				return true;
			if (in != null)
			{
				in.close();
				in = null;
				System.gc();
			}

			resName = path;
			in = path.getClass().getResourceAsStream(path);
			pos = 0;
			// Header: an entry count, then one end offset per entry. E.g. count 2 with offsets 10
			// and 25 gives offsets {0,10,25}, basePos 12 and sizes {9,14}.
			numEntries = readInt();
			basePos = 4;
			if (offsets != null)
				offsets = null;
			offsets = new int[numEntries + 1];
			if (sizes != null)
				sizes = null;
			sizes = new int[numEntries];
			offsets[0] = 0;
			for (int i = 0; i < numEntries; i++)
			{
				offsets[i + 1] = readInt();
				basePos += 4;
				// One less than the gap because seekEntry consumes the first byte of every entry
				// before the data is read.
				sizes[i] = offsets[i + 1] - offsets[i] - 1;
			}
		}
		catch (java.lang.Throwable catchVariable)
		{
			throw rethrowUnchecked(catchVariable);
		}
		return true;
	}
	
	static void seekEntry(int index)
	{
		// Three cases: already at the entry, behind it (skip forward) or past it (reopen from the
		// start, since the stream cannot go back). E.g. basePos 12, offsets[1]=10 gives offset 22;
		// with pos 30 the stream is reopened and 22 bytes skipped.
		int offset = offsets[index] + basePos;
		if (pos == offset)
			readByte();
		else
		{
			int skip;
			if (pos > offset)
			{
				try
				{
					in.close();
				}
				catch (java.lang.Throwable catchVariable)
				{
					throw rethrowUnchecked(catchVariable);
				}
				in = resName.getClass().getResourceAsStream(resName);
				skip = offset;
				pos = 0;
			}
			else
				skip = offset - pos;
			skipBytes(skip);
			readByte();
		}
	}
	
	static void skipBytes(int n)
	{
		try
		{
			// One 256-byte scratch buffer is reused, so skipping reads at most 256 bytes per call.
			if (buf == null)
				buf = new byte[256];
			while (n > 256)
			{
				readFullyInto(buf, 0, 256);
				n -= 256;
			}
			if (n > 0)
				readFullyInto(buf, 0, n);
		}
		catch (java.lang.Throwable catchVariable)
		{
			throw rethrowUnchecked(catchVariable);
		}
	}
	
	static void closeResource()
	{
		try
		{
			if (resName != null)
			{
				if (in != null)
				{
					in.close();
					in = null;
				}
				// pos -1 matches no entry offset, and clearing resName makes the next openResource
				// reopen even the same path.
				pos = -1;
				resName = null;
				System.gc();
			}
		}
		catch (java.lang.Throwable catchVariable)
		{
			throw rethrowUnchecked(catchVariable);
		}
	}

	static int readByte()
	{
		try
		{
			// pos advances only when a byte arrives; at end of stream -1 is returned and pos is
			// left alone.
			int b = in.read();
			if (b >= 0)
				pos++;
			return b;
		}
		catch (java.lang.Throwable catchVariable)
		{
			throw rethrowUnchecked(catchVariable);
		}
	}

	private static int readAll(byte readBuffer[])
	{
		return readFullyInto(readBuffer, 0, readBuffer.length);
	}

	static int readBytes(byte readBuffer[], int bufferStart, int bytesToRead)
	{
		// Always reads to the start of the buffer.
		return readFullyInto(readBuffer, 0, bytesToRead);
	}
	
	private static int readFullyInto(byte d[], int off, int len)
	{
		try
		{
			int bytesRead;
			int offs = off;
			int remaining = len;
			bytesRead = 0;
			while (remaining > 0)
			{
				// read may return fewer bytes than asked, so the loop continues until len bytes
				// are in place; pos then advances by len.
				int readThisTime = in.read(d, offs, remaining);
				remaining -= readThisTime;
				offs += readThisTime;
			}
			pos += len;
			return len;
		}
		catch (java.lang.Throwable catchVariable)
		{
			throw rethrowUnchecked(catchVariable);
		}
	}
	
	static byte[] readEntry(int index)
	{
		byte[] entry = null;
		// An index outside the index returns null without touching the stream.
		if (index >= 0 && index < numEntries)
		{
			seekEntry(index);
			entry = new byte[sizes[index]];
			readFullyInto(entry, 0, entry.length);
		}
		return entry;
	}

	static int readUByte()
	{
		return readByte() & 0xFF;
	}

	static int readUShort()
	{
		// Little-endian: the first byte is the low one. readInt applies the same rule to four
		// bytes, e.g. 0x10,0,0,0 gives 16.
		return ((readByte() & 0xFF) | (readByte() & 0xFF) << 8);
	}
	
	static int readInt()
	{
		return (((readByte() & 0xFF) | (readByte() & 0xFF) << 8) | (readByte() & 0xFF) << 16) | (readByte() & 0xFF) << 24;
	}
	
	static void loadTables(String resourcePath, int entry1, int entry2, int entry3)
	{
		// Entries 0, 1 and 2 each hold 256 ints; the first two are divided by 4 with a
		// sign-keeping shift, the third is stored unchanged. The resource is closed afterwards.
		openResource(resourcePath);
		seekEntry(0);
		if (sinTable != null)
			sinTable = null;
		sinTable = new int[256];
		for (int i = 0; i < sinTable.length; i++)
			sinTable[i] = readInt() >> 2;
		seekEntry(1);
		if (cosTable != null)
			cosTable = null;
		cosTable = new int[256];
		for (int i = 0; i < cosTable.length; i++)
			cosTable[i] = readInt() >> 2;
		seekEntry(2);
		if (fineSinTable != null)
			fineSinTable = null;
		fineSinTable = new int[256];
		for (int i = 0; i < fineSinTable.length; i++)
			fineSinTable[i] = readInt();
		// randomRange depends on this generator, so loadTables must run before it.
		random = new Random(System.currentTimeMillis());
		closeResource();
	}
	
	static int clamp(int value, int minValue, int maxValue)
	{
		int result = value;
		if (result < minValue)
			result = minValue;
		if (result > maxValue)
			result = maxValue;
		return result;
	}
	
	/**
	 * Fixed point with 6 fractional bits; fromFixed adds half (32) before shifting to round to
	 * nearest, e.g. 100 gives 2 (1.56) and 95 gives 1 (1.48).
	 */
	static int toFixed(int x)
	{
		return x << 6;
	}
	
	static int fromFixed(int x)
	{
		return x + 32 >> 6;
	}
	
	/**
	 * Returns a value from min up to max - 1, or min when both are equal. E.g. min 3, max 7,
	 * nextInt 10: 10 % 4 = 2, giving 5.
	 */
	static int randomRange(int min, int max)
	{
		if (max != min)
		{
			int nextInt = random.nextInt();
			if (nextInt < 0)
				nextInt = -nextInt;
			min += nextInt % (max - min);
		}
		return min;
	}
	
	/**
	 * Angles run 0..255 per turn with 64 as a quarter turn, so cos(x) = sin(64 - x); the mask
	 * wraps negatives, e.g. x=100 reads sinTable[220].
	 */
	static int cosLookup(int x)
	{
		return sinLookup(64 - x);
	}
	
	static int sinLookup(int x)
	{
		return sinTable[x & 255];
	}
	
	static int integerSqrt(long x)
	{
		// Bit-by-bit square root over 16 result bits: with mask = 2^shift, trial equals (2*root +
		// mask)*mask, the growth of root^2 if that bit is set. E.g. x=10 sets bits 2 and 1, giving
		// 3.
		long root = 0L;
		long mask2 = 32768L;
		long shift = 15L;
		do
		{
			long currentShift = shift--;
			long trial = (root << 1) + mask2 << (int) currentShift;
			if (x >= trial)
			{
				root += mask2;
				x -= trial;
			}
		}
		while ((mask2 >>= 1) > 0L);
		return (int) root;
	}
	
	/**
	 * Quadratic Bezier point with k from 0 to 64; the weights (64-k)^2, 2k(64-k) and k^2 sum to
	 * 4096, hence the two divisions by 64. E.g. k=32 gives (x1 + 2*x2 + x3) / 4. The result goes
	 * to curveX and curveY instead of being returned.
	 */
	static void computeCurvePoint(int x1, int y1, int x2, int y2, int x3, int y3, int k)
	{
		int k2 = k * k;
		int d = 64 - k;
		int f = d * d;
		int e = d * k << 1;
		int a1x = (x1 * f + x2 * e + (x3 * k2)) / 64 / 64;
		int a1y = (y1 * f + y2 * e + (y3 * k2)) / 64 / 64;
		curveX = a1x;
		curveY = a1y;
	}
	
	static void loadDefaultSection(String localizationResourcePath, int index, boolean compactMode)
	{
		// Always loads entry 0 into section 0, whatever index is passed.
		loadSection(localizationResourcePath, 0, 0, compactMode);
	}
	
	static void loadSection(String dataFilePath, int index, int sectionIndex, boolean compactMode)
	{
		// Entry layout: a string count, count end offsets (slot 0 stays 0), then all text bytes.
		// E.g. count 2 with offsets 5 and 12 gives {0,5,12} and 12 bytes, string 1 being bytes
		// 5..11. The string array starts empty and is filled lazily.
		openResource(dataFilePath);
		seekEntry(index);
		stringCount = 0;
		if (sectionIndex == 0)
		{
			m0TextOffsets = null;
			m0Text = null;
			stringCount = readInt();
			if (m0TextOffsets != null)
				m0TextOffsets = null;
			m0TextOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				m0TextOffsets[i] = readInt();
			if (m0Text != null)
				m0Text = null;
			m0Text = new byte[m0TextOffsets[stringCount]];
			readAll(m0Text);
			if (compactMode)
				closeResource();
			m0TextArray = null;
			System.gc();
			if (m0TextArray != null)
				m0TextArray = null;
			m0TextArray = new String[stringCount];
		}
		else if (sectionIndex == 1)
		{
			m1TextOffsets = null;
			m1Text = null;
			stringCount = readInt();
			if (m1TextOffsets != null)
				m1TextOffsets = null;
			m1TextOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				m1TextOffsets[i] = readInt();
			if (m1Text != null)
				m1Text = null;
			m1Text = new byte[m1TextOffsets[stringCount]];
			readAll(m1Text);
			if (compactMode)
				closeResource();
			m1TextArray = null;
			System.gc();
			if (m1TextArray != null)
				m1TextArray = null;
			m1TextArray = new String[stringCount];
		}
		else
		{
			m2TextOffsets = null;
			m2Text = null;
			stringCount = readInt();
			if (m2TextOffsets != null)
				m2TextOffsets = null;
			m2TextOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				m2TextOffsets[i] = readInt();
			if (m2Text != null)
				m2Text = null;
			m2Text = new byte[m2TextOffsets[stringCount]];
			readAll(m2Text);
			if (compactMode)
				closeResource();
			m2TextArray = null;
			System.gc();
			if (m2TextArray != null)
				m2TextArray = null;
			m2TextArray = new String[stringCount];
		}
	}
	
	static String getText(int id)
	{
		return getTextInSection(id, 0);
	}
	
	static String getTextInSection(int id, int section)
	{
		try
		{
			// Ids inside the cache array are decoded once and cached, an empty one staying null;
			// other ids are decoded as UTF-8 on every call, and an empty one returns null.
			lastStringIndex = id;
			if (section == 0)
			{
				if (id < m0TextArray.length)
					cacheString(id, 0);
				else
				{
					int len = m0TextOffsets[id + 1] - m0TextOffsets[id];
					if (len == 0)
						return null;
					return new String(m0Text, m0TextOffsets[id], len, "UTF-8");
				}
				return m0TextArray[id];
			}
			else if (section == 1)
			{
				if (id < m1TextArray.length)
					cacheString(id, 1);
				else
				{
					int len = m1TextOffsets[id + 1] - m1TextOffsets[id];
					if (len == 0)
						return null;
					return new String(m1Text, m1TextOffsets[id], len, "UTF-8");
				}
				return m1TextArray[id];
			}
			else if (id < m2TextArray.length)
				cacheString(id, 2);
			else
			{
				int len = m2TextOffsets[id + 1] - m2TextOffsets[id];
				if (len == 0)
					return null;
				return new String(m2Text, m2TextOffsets[id], len, "UTF-8");
			}
			return m2TextArray[id];
		}
		catch (java.lang.Throwable catchVariable)
		{
			throw rethrowUnchecked(catchVariable);
		}
	}
	
	private static void cacheString(int id, int section) throws UnsupportedEncodingException
	{
		String[] currentTextArray = null;
		int[] currentTextOffsets = null;
		byte[] currentText = null;
		if (section == 0)
		{
			currentTextArray = m0TextArray;
			currentTextOffsets = m0TextOffsets;
			currentText = m0Text;
		}
		else if (section == 1)
		{
			currentTextArray = m1TextArray;
			currentTextOffsets = m1TextOffsets;
			currentText = m1Text;
		}
		else
		{
			currentTextArray = m2TextArray;
			currentTextOffsets = m2TextOffsets;
			currentText = m2Text;
		}
		// A string is decoded only while its cache slot is null, one character per byte; only the
		// low 16 bits of each offset are used.
		if (id < currentTextOffsets.length && currentTextArray[id] == null)
		{
			int len = (currentTextOffsets[id + 1] & 0xFFFF) - (currentTextOffsets[id] & 0xFFFF);
			if (len == 0)
				return;
			currentTextArray[id] = new String(currentText, currentTextOffsets[id] & 0xFFFF, len, "ISO-8859-1");
		}
	}
	
	static void initPlayers(int n, int players)
	{
		// Always builds one player slot whatever n and players are: stopped, volume 20, no sound
		// (-1), plus 9 MIDI data slots. Must run before any play call.
		if (mPlayers != null)
			mPlayers = null;
		mPlayers = new Player[1];
		if (playingSound != null)
			playingSound = null;
		playingSound = new int[1];
		if (soundPlayers != null)
			soundPlayers = null;
		soundPlayers = new int[1];
		if (mStates != null)
			mStates = null;
		mStates = new int[1];
		if (mVolumes != null)
			mVolumes = null;
		mVolumes = new int[1];
		if (mLoops != null)
			mLoops = null;
		mLoops = new int[1];
		for (int i = 0; i < 1; i++)
		{
			mStates[i] = 0;
			mLoops[i] = 0;
			mVolumes[i] = 20;
			playingSound[i] = -1;
		}
		midiCount = 9;
		if (midiArray != null)
			midiArray = null;
		midiArray = new byte[midiCount][];
		if (playersSize != null)
			playersSize = null;
		playersSize = new int[midiCount];
	}
	
	static void releasePlayers()
	{
		// After this, every player array is null, so initPlayers must run again before playback.
		stopAll();
		for (int i = 0; i < midiCount; i++)
			midiArray[i] = null;
		midiArray = null;
		playersSize = null;
		for (int i = 0; i < 1; i++)
			releasePlayer(i);
		mPlayers = null;
		playingSound = null;
		soundPlayers = null;
		mStates = null;
		mVolumes = null;
		mLoops = null;
		System.gc();
	}
	
	static void loadMidi(int id)
	{
		if (id < 0)
			return;
		// Reads entry id of the currently open resource, so the sound file must be opened first;
		// the data slot index equals the entry index.
		midiArray[id] = readEntry(id);
	}
	
	static void unloadMidi(int id)
	{
		if (id < 0)
			return;
		midiArray[id] = null;
		playersSize[id] = 0;
		System.gc();
	}
	
	private static boolean createPlayer(int p1, int p2)
	{
		try
		{
			System.gc();
			// Builds the player from the in-memory bytes, then realizes and prefetches it so that
			// start has little left to do. On failure the player is closed and the slot reset to
			// stopped with no sound.
			mPlayers[p1] = Manager.createPlayer(new ByteArrayInputStream(midiArray[p2]), "audio/midi");
			if (mPlayers[p1] == null)
				return false;
			System.gc();
			mPlayers[p1].realize();
			System.gc();
			mPlayers[p1].prefetch();
		}
		catch (Exception e)
		{
			try
			{
				if (mPlayers[p1] != null)
					mPlayers[p1].close();
			}
			catch (Exception e2)
			{
			}
			mStates[p1] = 0;
			playingSound[p1] = -1;
			mPlayers[p1] = null;
			System.gc();
			return false;
		}
		return true;
	}

	static boolean playMidi(int soundId, int playerId, int loops)
	{
		// Volume 0 counts as muted: success is reported without playing.
		if (mVolumes[playerId] == 0)
			return true;
		// The player is rebuilt, with up to 10 attempts, only for a different sound or one that is
		// not ready or playing; a paused player (state 2) of the same sound is restarted as is.
		if (playingSound[playerId] != soundId || mStates[playerId] != 2 && mStates[playerId] != 3)
		{
			boolean ok = false;
			int timeout = 0;
			while (!ok && timeout < 10)
			{
				releasePlayer(playerId);
				System.gc();
				ok = createPlayer(playerId, soundId);
				timeout++;
				Thread.yield();
			}
			playingSound[playerId] = soundId;
			// playingSound is recorded even when every attempt failed; the state then stays 0 and
			// the null check below returns false.
			mStates[playerId] = ok ? 2 : 0;
		}

		if (mPlayers[playerId] == null)
			return false;
		try
		{
			mLoops[playerId] = loops;
			// loops 0 means endless, which the Player API expresses as -1.
			if (mLoops[playerId] == 0)
				mPlayers[playerId].setLoopCount(-1);
			else
				mPlayers[playerId].setLoopCount(mLoops[playerId]);
			mPlayers[playerId].start();
			startTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			return false;
		}
		mStates[playerId] = 3;
		return true;
	}
	
	static void pauseMusic(int id)
	{
		// Marking the slot ready keeps the prefetched player, so playMidi with the same sound
		// restarts it without rebuilding.
		mStates[0] = 2;
		stopPlayer(0);
	}
	
	private static boolean stopPlayer(int id)
	{
		try
		{
			if (mPlayers != null && mPlayers[id] != null)
				mPlayers[id].stop();
		}
		catch (Exception e)
		{
			// A failed stop drops the player completely and marks the slot stopped.
			mPlayers[id].close();
			mPlayers[id] = null;
			mStates[id] = 0;
			playingSound[id] = -1;
			System.gc();
			return false;
		}
		return true;
	}
	
	static void suspendMusic(int id)
	{
		// When nothing is playing, the state only records whether a player still exists.
		if (!isPlaying(0))
		{
			if (mPlayers != null && mPlayers[0] != null)
				mStates[0] = 2;
			else
				mStates[0] = 0;
			return;
		}
		int saveSound = playingSound[0];
		int saveLoops = mLoops[0];
		stopPlayer(0);
		// stopPlayer clears playingSound on failure, so the saved sound and loop count are put
		// back; state 4 lets resumeMusic restart it.
		playingSound[0] = saveSound;
		mLoops[0] = saveLoops;
		mStates[0] = 4;
	}
	
	static void resumeMusic(int id)
	{
		// Only a suspended slot is resumed; a missing player or a failing start falls back to
		// rebuilding through playMidi.
		if (mStates[0] != 4)
			return;
		int resumeSound = 0;
		int resumeLoops = 0;
		if (playingSound == null || mLoops == null)
			return;
		resumeSound = playingSound[0];
		resumeLoops = mLoops[0];
		if (mPlayers == null || mPlayers[0] == null)
		{
			playMidi(resumeSound, 0, resumeLoops);
		}
		else
		{
			try
			{
				if (mLoops[0] == 0)
					mPlayers[0].setLoopCount(-1);
				else
					mPlayers[0].setLoopCount(mLoops[0]);
				mPlayers[0].start();
				startTime = System.currentTimeMillis();
				mStates[0] = 3;
			}
			catch (Exception e)
			{
				playMidi(resumeSound, 0, resumeLoops);
			}
		}
	}
	
	static boolean isPlaying(int id)
	{
		if (mPlayers == null || mPlayers[id] == null)
			return false;
		// Estimates the end of playback from the track length instead of asking the player.
		if (GameCanvas.fullScreenPending)
		{
			if (playingSound[id] != -1 && mStates[id] == 3)
			{
				// Elapsed time is compared with loops times the track length in seconds from
				// trackSeconds; endless loops (0) never finish.
				if (mLoops[id] != 0 && (System.currentTimeMillis() - startTime) >= mLoops[id] * trackSeconds[playingSound[id]] * 1000)
					return false;
				return true;
			}
			return false;
		}
		// Otherwise the player's own state is used.
		return mPlayers[id].getState() == Player.STARTED;
	}
	
	static void releasePlayer(int idPlayer)
	{
		// Deallocate and close only after a successful stop; stopPlayer already closes the player
		// when stopping fails.
		mStates[idPlayer] = 0;
		if (mPlayers[idPlayer] != null)
		{
			if (stopPlayer(idPlayer))
			{
				mPlayers[idPlayer].deallocate();
				mPlayers[idPlayer].close();
				mPlayers[idPlayer] = null;
				playingSound[idPlayer] = -1;
				System.gc();
			}
		}
	}

	static void stopAll()
	{
		for (int i = 0; i < 1; i++)
			pauseMusic(i);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to the type parameter is unchecked, so any Throwable passes through as is; the
		// RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
}
