package game.duke2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one image cut into a grid of equal frames; frameWidth and frameHeight are the image size
 * divided by cols and rows.
 */
final class Sprite2 {

	byte cols = 1; //number of columns
	byte rows = 1;
	short frameWidth;
	short frameHeight;
	int offset = 0;
	public Image image = null; //image

	/**
	 * Destroy image.
	 */
	public final void unload() {
		this.image = null;
	}

	/**
	 * Load image from file and set grid size.
	 * 
	 * @param name name of file
	 * @param cols number of columns (x-axis) 
	 * @param rows number of rows (y-axis)
	 * @return success of loading of file
	 */
	public final boolean loadImageScaled(String name, int cols, int rows) {
		//free existing image
		if (this.image != null) {
			this.image = null;
			System.gc();
		}

		//load image
		try {
			//create image
			byte[] spriteBytes;
			// The first non-empty result of SaveStore.nullBytes() is used instead of the named
			// file; the name then only appears in the error text.
			if ((spriteBytes = SaveStore.nullBytes()) != null && spriteBytes.length > 0) {
				// nullBytes() is called a second time here, so the length passed is taken from the
				// first call's array.
				this.image = Image.createImage(SaveStore.nullBytes(), 0, spriteBytes.length);
			} else {
				this.image = Image.createImage(name);
			}
		} catch (Exception e) {
			GameState.showError("Failed to load image: " + name + " : " + e.getMessage());
			return false;
		}

		//set grid
		setGrid((byte) cols, (byte) rows);

		return true;
	}

	/**
	 * Load image from a file.
	 * 
	 * @param name
	 *            name of file
	 * @return success of loading file
	 */
	public final boolean loadImage(String name) {
		//free existing image
		if (image != null) {
			image = null;
			System.gc();
		}

		//load image
		try {
			byte[] spriteBytes;
			if ((spriteBytes = SaveStore.nullBytes()) != null && spriteBytes.length > 0) {
				this.image = Image.createImage(SaveStore.nullBytes(), 0, spriteBytes.length);
			} else {
				image = Image.createImage(name);
			}
		} catch (IOException e) {
			GameState.showError("Failed to load image: " + name + " : " + e.getMessage());
			return false;
		}

		//prevent overflow
		if (image.getWidth() > 255) {
			frameWidth = 32;
		} else {
			frameWidth = (short) image.getWidth();
		}
		cols = (byte) (image.getWidth() / frameWidth);
		frameHeight = (short) image.getHeight();

		return true;
	}

	/**
	 * Grid coordinates for image.
	 * 
	 * @param x
	 *            the number of x axis
	 * @param y
	 *            the number of y axis
	 */
	public final void setGrid(byte x, byte y) {
		// With no image loaded the call is ignored and the old grid stays in place; cols or rows
		// of zero would divide by zero.
		if (image != null) {
			cols = x;//number of columns
			rows = y;//number of rows
			frameWidth = (short) (image.getWidth() / cols);
			frameHeight = (short) (image.getHeight() / rows);
		}
	}

	/**
	 * Draw picture in a grid specified by x,y axis.
	 * 
	 * @param g
	 *            graphics
	 * @param targetX
	 *            horizontal coordinate
	 * @param targetY
	 *            vertical coordinate
	 * @param cellX
	 *            x coordinate in the picture grid
	 * @param cellY
	 *            y coordinate in picture grid
	 * @return if success
	 */
	public final boolean drawFrame(Graphics g, int targetX, int targetY, int cellX, int cellY, boolean centered) {

		//offset by half width and height
		if (centered) {
			// Centering is horizontal only: the y anchor becomes the bottom edge of the frame, so
			// targetY is taken as the sprite's feet.
			targetX -= frameWidth / 2; //horizontal offset - center
			targetY -= frameHeight;
		}

		//do not draw off-screen sprites
		if (targetX < -frameWidth) {
			return false;
		}
		if (targetX > GameState.screenWidth) {
			return false;
		}
		if (targetY < -frameHeight) {
			return false;
		}
		if (targetY > GameState.screenHeight) {
			return false;
		}

		// The whole sheet is shifted so that cell (cellX, cellY) lands on the target; e.g. cell
		// (2,1) with 16x16 frames draws the sheet at (targetX-32, targetY-16).
		int offsetX = -cellX * frameWidth;
		int offsetY = -cellY * frameHeight;

		int x = (targetX + offsetX);
		int y = (targetY + offsetY);

		//set up rect
		g.setClip(targetX, targetY, frameWidth, frameHeight);

		//draw
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

		return true;
	}	

	/**
	 * Draw picture at specified coordinates.
	 * 
	 * @param g
	 *            graphics
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @return if success
	 */
	public final boolean drawImage(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		return true;
	}
}
