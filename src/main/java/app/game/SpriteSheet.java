package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * DATA FORMAT:
 * byte 0 						: skipped
 * byte 1 						: frame count
 * then 8 bytes per frame 		: srcX, srcY, clipWidth, clipHeight, frameWidth, frameHeight, originX, originY
 *
 */

public final class SpriteSheet
{
	private int frameCount;

	// source position of each frame in the image
	private int[] srcX, srcY;
	// size of the clip rectangle drawn for each frame
	private int[] clipWidth, clipHeight;

	// full size of each frame, used for anchoring
	private int[] frameWidth, frameHeight;

	// offset of the clip rectangle inside the frame
	private int[] originX, originY;

	private Image image;

	public SpriteSheet()
	{
		image = null;
	}

	/**
	 * All values are unsigned bytes, so coordinates and sizes range from 0 to 255, and so does the
	 * frame count.
	 */
	public final void load(Image spriteImage, byte[] frameRect) throws Exception
	{
		image = spriteImage;

		DataInputStream is = new DataInputStream(new ByteArrayInputStream(frameRect));

		is.readByte();

		frameCount = is.readByte() & 255;

		srcX = new int[frameCount];
		srcY = new int[frameCount];

		clipWidth = new int[frameCount];
		clipHeight = new int[frameCount];

		frameWidth = new int[frameCount];
		frameHeight = new int[frameCount];

		originX = new int[frameCount];
		originY = new int[frameCount];

		for (int i = 0; i < frameCount; i++)
		{
			// source position of the frame
			srcX[i] = 255 & is.readByte();
			srcY[i] = 255 & is.readByte();

			// size of the clip rectangle
			clipWidth[i] = 255 & is.readByte();
			clipHeight[i] = 255 & is.readByte();

			// full size of the frame
			frameWidth[i] = 255 & is.readByte();
			frameHeight[i] = 255 & is.readByte();

			// offset of the clip rectangle inside the frame
			originX[i] = 255 & is.readByte();
			originY[i] = 255 & is.readByte();
		}

	}

	public final int frameWidth(int frame)
	{
		return frameWidth[frame];
	}

	public final int frameHeight(int frame)
	{
		return frameHeight[frame];
	}

	/**
	 * Example: destX 50, HCENTER, frameWidth 20, originX 3 gives a clip at x 43. The image is
	 * shifted by -srcX so the frame's source pixel lands there.
	 */
	public final void drawFrame(ClipStack clipStack, int frame, int destX, int destY, int anchor)
	{
		//position of the frame on screen
		int x = destX;
		int y = destY;

		if ((Graphics.HCENTER & anchor) != 0)
		{
			x -= frameWidth[frame] / 2;
		} else if ((Graphics.RIGHT & anchor) != 0)
		{
			x -= (frameWidth[frame]);
		}

		if ((Graphics.VCENTER & anchor) != 0)
		{
			y -= frameHeight[frame] / 2;
		} else if ((Graphics.BOTTOM & anchor) != 0)
		{
			y -= (frameHeight[frame]);
		}

		x += originX[frame];
		y += originY[frame];

		// Every intersectClip must be matched by the popClip below, or later draws inherit this
		// clip.
		clipStack.intersectClip(x, y, clipWidth[frame], clipHeight[frame]);

		clipStack.drawImageClipped(
				image,
				x - srcX[frame],
				y - srcY[frame],
				Graphics.LEFT | Graphics.TOP);

		clipStack.popClip();
	}

}
