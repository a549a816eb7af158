/*
 * Plays level 0 headlessly through Play, which calls update and paint directly instead of running
 * the frame loop, and checks what a player would see. The checks cover the opening screen, a roll
 * and walk with the camera following, turn order and lap counting, the choice at a junction, the
 * moving square's relocation, and the music states. Each test begins with Play.start, which builds
 * a GameCanvas and calls load. Dice rolls come from GloftDEHO.randomRange, so the walk tests
 * compute expected cells from the rolled pips instead of fixing them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class GameTest
{
	@Test
	public void startShowsLevelZeroWithUnitsAndHud()
	{
		Play.start();
		Play.frame();
		// Packs tile x into the high byte and y into the low byte, the same packing Play.cell
		// gives from pos >> 6; tile 3, 5 becomes 0x0305.
		int start = LevelMap.startTileX << 8 | LevelMap.startTileY;
		assertEquals(start, Play.cell(GameCanvas.players[1]));
		for (int i = 1; i <= GameCanvas.playerCount; i++)
		{
			MapUnit unit = GameCanvas.players[i];
			if (i > 1)
				assertNotEquals(start, Play.cell(unit));
			int at[] = new int[2];
			LevelMap.worldToScreen(unit.pos[0], unit.pos[1], at);
			// load builds each sheet i in palette i, so unit i shows colour 2 of palette i - 1;
			// the 12 by 22 box starts 6 px left of the unit's screen point.
			assertTrue(Play.count(GameCanvas.sprites[i - 1].pixelRows[i - 1][2], at[0] - 6, at[1], 12, 22) > 20);
		}
		// The play area between the two 20 px HUD strips is 240 by 280, so more than 10000 of its
		// 67200 pixels in the map colour means the map was drawn.
		assertTrue(Play.count(LevelMap.spriteCaches[0].pixelRows[0][3], 0, 20, 240, 280) > 10000);
		// paint fills the top strip black and then writes the player name in white, so some of its
		// pixels must not be black.
		assertTrue(Play.count(0xFF000000, 0, 0, 240, GameCanvas.hudHeight) < 240 * GameCanvas.hudHeight);

		// a jump up and left redraws the whole ring buffer, as a first frame there does
		LevelMap.camX -= 100;
		LevelMap.camY -= 100;
		Play.frame();
		int shown[] = new int[240 * 280], drawn[] = new int[240 * 280];
		LevelMap.backBuffer.getRGB(shown, 0, 240, 0, 0, 240, 280);
		LevelMap.prevCamX = -10000;
		Play.frame();
		LevelMap.backBuffer.getRGB(drawn, 0, 240, 0, 0, 240, 280);
		assertArrayEquals(drawn, shown);
	}

	@Test
	public void rollWalksTwoTilesAPipWithTheCameraAndPassesTheTurn()
	{
		Play.start();
		MapUnit walker = GameCanvas.players[1];
		// FIRE rolls pips from randomRange(1, 7) and gives a budget of two tiles per pip.
		Play.press(Canvas.FIRE);
		int pips = walker.pending;
		assertTrue(pips >= 1 && pips <= 6);
		while (GameCanvas.playerIndex == 1)
		{
			int at[] = new int[2];
			LevelMap.worldToScreen(walker.pos[0], walker.pos[1], at);
			// centerCamera moves the camera toward the walker by at most 16 px an axis each frame,
			// which keeps the walker inside the play area.
			assertTrue(at[0] > 0 && at[0] < 240 && at[1] > 0 && at[1] < 280);
			Play.play();
		}
		// Three pips, for example, mean 6 tiles along branch 0 from the start node.
		assertEquals(Play.along(LevelMap.startTileX, LevelMap.startTileY, 0, 0, 2 * pips), Play.cell(walker));
		assertEquals(0, walker.pending);
		assertTrue(GameCanvas.players[2].hasMoves);
	}

	@Test
	public void turnsGoRoundThePlayersAndPassingStartCountsALap()
	{
		Play.start();
		int turns = 0;
		// Plays whole turns until player 1's lap count becomes nonzero; after player 4, player % 4
		// + 1 gives player 1 again.
		while (GameCanvas.saveData[0] == 0)
		{
			int player = GameCanvas.playerIndex;
			while (GameCanvas.playerIndex == player)
				Play.play();
			assertEquals(player % 4 + 1, GameCanvas.playerIndex);
			assertEquals(++turns, LevelMap.moveCount);
		}
		assertEquals(1, GameCanvas.saveData[0]);
	}

	@Test
	public void junctionStopsAndTakesTheChosenBranch()
	{
		Play.start();
		// a look ahead through the junction leaves the branch bits where they were
		GameCanvas.bitIndex = 0;
		GameCanvas.players[1].simulatePath(2 * LevelMap.landingCells.length, false, -1);
		assertEquals(0, GameCanvas.bitIndex);
		GameCanvas.bitIndex = -1;
		for (int branch = 1; branch >= 0; Play.play())
		{
			MapUnit walker = GameCanvas.players[GameCanvas.playerIndex];
			if (!GameCanvas.atJunction || GameCanvas.moveBudget == 0)
				continue;
			assertEquals(0, GloftDEHO.mStates[0]);
			assertEquals(2, GameCanvas.arrowDirection);
			// Records the cell, node and remaining budget before the choice, so along can retrace
			// the walk from here.
			int x = walker.pos[0] >> 6, y = walker.pos[1] >> 6, node = walker.pathIndex, tiles = GameCanvas.moveBudget;
			if (branch == 1)
			{
				// RIGHT moves segmentIndex from 0 to 1 modulo the number of branches at this node.
				Play.press(Canvas.RIGHT);
				assertEquals(0, GameCanvas.arrowDirection);
			}
			Play.press(Canvas.FIRE);
			// After FIRE, update calls playMidi again, which gives the same state 3 that the
			// constructor's playMidi leaves.
			assertEquals(3, GloftDEHO.mStates[0]);
			while (GameCanvas.moveBudget > 0)
				Play.frame();
			assertEquals(Play.along(x, y, node, branch--, tiles), Play.cell(walker));
		}
	}

	@Test
	public void reachedMovingSquareMovesToAFreePathCell()
	{
		Play.start();
		short square[] = LevelMap.entityData[LevelMap.pendingIdx];
		int from = square[5] << 8 | square[6];
		boolean hidden = false;
		// relocatePending is set only on the frame the walker reaches the square, so the loop ORs
		// it across every frame of the turn.
		for (Play.press(Canvas.FIRE); GameCanvas.playerIndex == 1; Play.play())
			hidden |= GameCanvas.relocatePending;
		assertTrue(hidden);
		int to = square[5] << 8 | square[6];
		assertNotEquals(from, to);
		boolean onPath = false;
		for (int i = 0; i < LevelMap.landingCells.length; i++)
			onPath |= LevelMap.landingCells[i] == to;
		assertTrue(onPath);
		for (int i = 0; i < GameCanvas.spawnTable.length; i++)
		{
			short spawn = GameCanvas.spawnTable[i];
			// Spawn entries hold x in bits 10 to 15, y in bits 4 to 9 and the kind in the low 4
			// bits; x 3, y 5, kind 5 packs to 3157.
			boolean here = ((spawn >> 10 & 0x3f) << 8 | spawn >> 4 & 0x3f) == to;
			assertEquals((spawn & 0xf) == 5, here);
		}
	}

	@Test
	public void musicPlaysFollowsTheScreenAndStopsOnExit()
	{
		// With musicOn the constructor loads and plays tune 0, and hideNotify and showNotify
		// suspend and resume it.
		GameCanvas canvas = new GameCanvas();
		assertEquals(3, GloftDEHO.mStates[0]);
		canvas.hideNotify();
		assertEquals(4, GloftDEHO.mStates[0]);
		canvas.showNotify();
		assertEquals(3, GloftDEHO.mStates[0]);
		// a player that could not be made is made again once its tune is there
		GloftDEHO.releasePlayer(0);
		GloftDEHO.unloadMidi(0);
		assertFalse(GloftDEHO.playMidi(0, 0, 0));
		GloftDEHO.openResource("/14");
		GloftDEHO.loadMidi(0);
		GloftDEHO.closeResource();
		assertTrue(GloftDEHO.playMidi(0, 0, 0));
		assertEquals(3, GloftDEHO.mStates[0]);
		canvas.shutdown();
		// shutdown releases every player, which leaves mStates null.
		assertNull(GloftDEHO.mStates);
	}
}
