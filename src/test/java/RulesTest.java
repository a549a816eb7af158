/*
 * Tests the layers below play: entry seeking and little-endian reads in GloftDEHO, text lookup,
 * frame timing and mirrored corners in Sprite2, and the board graph that load builds for level 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class RulesTest
{
	@Test
	public void resourceEntriesSeekBothWaysAndReadLittleEndian()
	{
		// entries: 34 12 78 56 34 12 | (empty) | "abc"
		GloftDEHO.openResource("/reader");
		GloftDEHO.seekEntry(2);
		assertEquals('a', GloftDEHO.readByte());
		GloftDEHO.seekEntry(0);
		// The bytes 34 12 read little-endian give 0x1234, and the next four bytes give 0x12345678.
		assertEquals(0x1234, GloftDEHO.readUShort());
		assertEquals(0x12345678, GloftDEHO.readInt());
		assertEquals(0, GloftDEHO.readEntry(1).length);
		assertEquals("abc", new String(GloftDEHO.readEntry(2)));
		// An empty entry reads as a zero-length array, while an index past the last entry gives
		// null.
		assertNull(GloftDEHO.readEntry(3));
		assertEquals(-1, GloftDEHO.readByte());
		GloftDEHO.closeResource();

		GloftDEHO.loadSection("/12", 0, 0, true);
		assertEquals("Player 1", GloftDEHO.getText(0));
		// paint draws text 0 to 3 as the player names and text 5 as the label shown while a branch
		// is chosen.
		assertEquals("Way", GloftDEHO.getText(5));
	}

	@Test
	public void sprite2FramesAdvanceByDurationAndCornersMirror()
	{
		Sprite sheet = new Sprite(1);
		// sequence 0: frame 0 for 2 steps, frame 1 for 1; sequence 1: frame 0, no duration
		sheet.sequences = new byte[][] { { 2, 0, 2, 1, 1 }, { 1, 0, 0 } };
		sheet.frames = new byte[][] { { 0, -2, -6, 8, 12 }, { 0, 0, 0, 4, 4 } };
		Sprite2 sprite = new Sprite2(sheet, 5, 7, null);
		// Frame 0 lasts 2 steps, so the first advance stays on frame 0, the second reaches frame 1
		// and the third wraps back to frame 0.
		sprite.advanceFrame();
		assertEquals(0, sprite.frame);
		assertFalse(sprite.isLastFrame());
		sprite.advanceFrame();
		assertEquals(1, sprite.frame);
		assertTrue(sprite.isLastFrame());
		sprite.advanceFrame();
		assertEquals(0, sprite.frame);
		sprite.advanceFrame();
		// Sequence 9 does not exist, so the sprite keeps sequence 0 and its sub-frame count of 1.
		sprite.setSequence(9);
		assertEquals(0, sprite.sequence);
		assertEquals(1, sprite.subFrame);
		sprite.setSequence(1);
		sprite.advanceFrame();
		assertEquals(0, sprite.frame);
		assertTrue(sprite.isLastFrame());

		sprite.setSequence(0);
		// The left edge is 5 + (-2) = 3 and the top is 7 - 6 = 1; adding the width 8 and height 12
		// gives 11 and 13, all shifted into 24.8 fixed point.
		assertArrayEquals(new int[] { 3 << 8, 1 << 8, 11 << 8, 13 << 8 }, sprite.getCorners());
		sprite.scale = 1;
		// When mirrored, left becomes -(-2) - 8 = -6, so the edges are 5 - 6 = -1 and -1 + 8 = 7.
		assertArrayEquals(new int[] { -1 << 8, 1 << 8, 7 << 8, 13 << 8 }, sprite.getCorners());
	}

	@Test
	public void pathGraphGivesLandingCellsJunctionsAndSquareKinds()
	{
		Play.start();
		int landing = 0;
		for (int i = 0; i < LevelMap.landingCells.length; i++)
		{
			short cell = LevelMap.landingCells[i];
			if (cell == 0)
				continue;
			landing++;
			assertFalse(LevelMap.isJunctionAt(cell >> 8, cell & 0xff));
			int x = (cell >> 8) - LevelMap.startTileX, y = (cell & 0xff) - LevelMap.startTileY;
			// A roll always moves an even number of tiles, so the tile offset of every landing
			// cell from the start is even.
			assertEquals(0, (x + y) % 2);
		}
		// a loop of 36 tiles and the other branch of 8: a cell every 2 tiles, less the junction and
		// the cell where the branches meet again, counted twice
		assertEquals(36 / 2 + 8 / 2 - 2, landing);
		assertTrue(LevelMap.isJunctionAt(10, 10));
		for (int i = 0; i < LevelMap.landingCells.length; i++)
			assertNotEquals(10 << 8 | 10, LevelMap.landingCells[i]);

		int kinds[] = { 0, 0, 1, 2, 8, 9, 5 };
		for (int k = 0; k < kinds.length; k++)
			assertEquals(kinds[k], GameCanvas.spawnTable[k] & 0xf);
		// The entity at pendingIdx is the moving square of kind 8, starting on the first
		// relocation cell, and the player entity comes right after it.
		assertEquals(8, LevelMap.entityData[LevelMap.pendingIdx][0]);
		assertEquals(LevelMap.relocateCells[0][0], LevelMap.entityData[LevelMap.pendingIdx][5]);
		assertEquals(LevelMap.pendingIdx + 1, LevelMap.playerIdx);
	}
}
