import javax.microedition.lcdui.Graphics;

final class Sprite2
{
	/**
	 * Position en X dans le referentiel (fixe 24.8).
	 */
	int posX;
	/**
	 * Position en Y dans le referentiel (fixe 24.8).
	 */
	int posY;

	/**
	 * Facteur d'échelle que l'on applique aux fichiers graphiques
	 */
	int scale;

	Sprite sheet;
	
	int sequence;
	/**
	 * Numero de l'image courante dans la sequence.
	 */
	int frame;
	/**
	 * Numero de la sous-image courante dans la image.
	 */
	int subFrame;
	
	private int[] corners;
	
	boolean active;

	boolean paused;

	Sprite2() {}
	
	Sprite2(Sprite sprite, int x, int y, Sprite2 s2)
	{
		// Positions are stored as 24.8 fixed point: x = 5 gives 1280.
		posX = x << 8;
		posY = y << 8;
		sheet = sprite;
	}

	/**
	 * Mise a jour d'une sequence
	 */
	final void setSequence(int id)
	{
		// Invalid sequence ids fall back to 0; choosing the current sequence again keeps its
		// frame.
		if (id < 0 || id >= sheet.sequences.length)
			id = 0;
		if (id != sequence)
		{
			sequence = id;
			frame = 0;
			subFrame = 0;
		}
	}
	
	/**
	 * Teste si l'image courante est la derniere image de la sequence courante.
	 * 
	 * @return boolean : true si l'image est la derniere de la sequence, sinon
	 *         false.
	 */
	final boolean isLastFrame()
	{
		boolean result = frame == sheet.frameCount(sequence) - 1;
		if (!result)
			return result;

		int T = sheet.frameDuration(sequence, frame);

		// Si l'image courante ne possede pas de sous-images alors return true
		if (T == 0)
			return result;

		// The sequence ends on the last sub-step of its last frame.
		return subFrame == T - 1;
	}
	
	/**
	 * Affichage de la sequence courante et de l'image associee.
	 */
	public final void paint(Graphics g)
	{
		// Si aucune feuille de sprites n'est associee.
		if (sheet == null)
			return;

		int left = posX >> 8;
		int top = posY >> 8;
		
		// Charge toutes les sequences de la feuille si ses images ne sont pas en memoire.
		if (sheet.images == null)
		{
			// Only one sheet keeps images in memory at a time; the previous one is unloaded first.
			if (Sprite.currentSheet != null)
				Sprite.currentSheet.unload();

			Sprite.currentImages = null;
			System.gc();
			for (int i = 0; i < sheet.sequenceCount; i++)
			{
				sheet.loadSequence(i, 0, -1, -1, i);
				System.gc();
			}
			Sprite.currentSheet = sheet;
		}
	
		// A negative subFrame switches to whole-sequence drawing, and a negative sequence to
		// frame-only drawing.
		if (subFrame >= 0)
		{
			sheet.drawFrame(g, sequence, frame, left, top, scale, 0, 0);
			return;
		}

		if (sequence >= 0)
		{
			sheet.drawSequence(g, sequence, left, top, scale);
			return;
		}

		if (frame >= 0)
			sheet.drawFrameOnly(g, frame, left, top, scale, 0, 0);
	}

	/**
	 * Mise a jour de l'image courante en tenant compte de la duree d'affichage.
	 */
	final void advanceFrame()
	{
		if (sheet == null)
			return;

		if (subFrame < 0)
			return;

		int T = sheet.frameDuration(sequence, frame);
		// A frame with duration 0 never advances.
		if (T == 0)
			return;

		subFrame++;
		if (T > subFrame)
			return;
		subFrame = 0;
		frame++;
		if (frame >= sheet.frameCount(sequence))
			frame = 0;
	}
	
	final int[] getCorners()
	{
		// Allocates a fresh array per call; returns zeros when there is no sheet.
		corners = new int[4];
		if (sheet != null)
		{
			if (subFrame >= 0)
			{
				sheet.fillCorners(corners, sequence, frame, posX, posY, scale, 0, 0);
			}
			else if (sequence >= 0)
			{
				sheet.fillSequenceCorners(corners, sequence, posX, posY, scale);
			}
			else if (frame >= 0)
			{
				sheet.fillFrameCorners(corners, frame, posX, posY, scale, 0, 0);
			}
		}
		return corners;
	}
}
