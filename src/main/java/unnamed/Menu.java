package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.irnobi.fr.M;

/**
 * A vertical list of items with a marker at the selected one, drawn into image over the
 * background buffer that the screen hands to draw.
 */
public final class Menu {
	public int itemWidth;
	public String[] items;
	public Image image;
	/**
	 * Set by draw. The screen clears it when it leaves the menu, so that it draws the menu anew.
	 */
	public boolean drawn;
	private int selected;
	private Image buffer;
	private Image marker;

	/**
	 * The menu lays out from itemWidth and its items; the canvas and screen size are not needed.
	 */
	public Menu(FullScreenCanvas canvas, int width, int height) {
	}

	public void build() {
		// One row per item plus 6 px of margin: 3 items with lineHeight 12 give 3 * 14 + 6 = 48.
		image= Image.createImage(itemWidth, rowHeight() * items.length + 6);
	}

	/**
	 * Up and down move the marker, wrapping around, and ask for a repaint. Fire returns the
	 * selected index; every other key returns -1.
	 */
	public int pick(int gameKey) {
		// Group 10000 is fire, 100 up and 200 down, as the screen maps its keys.
		if (FullScreenCanvas.isSameKeyGroup(gameKey, 10000)) {
			return selected;
		}
		if (FullScreenCanvas.isSameKeyGroup(gameKey, 100)) {
			// Adding items.length first keeps the index non-negative, so up from row 0 goes to the
			// last item.
			selected= (selected + items.length - 1) % items.length;
		} else if (FullScreenCanvas.isSameKeyGroup(gameKey, 200)) {
			selected= (selected + 1) % items.length;
		} else {
			return -1;
		}
		// Reuses the images of the last draw call, so draw must run before the first key.
		draw(buffer, marker);
		M.screenChanged= true;
		return -1;
	}

	/**
	 * Copies the background from buffer, which stays unchanged, then draws the items and the
	 * marker at the selected row.
	 */
	public void draw(Image buffer, Image marker) {
		this.buffer= buffer;
		this.marker= marker;
		Graphics graphics= image.getGraphics();
		graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i= 0; i < items.length; ++i) {
			// Labels start 4 px right of the marker, so the two do not overlap.
			M.app.textRenderer.drawLabel(items[i], image, marker.getWidth() + 4, 4 + i * rowHeight(), 0);
		}
		// Centres the marker on its row: row 2 with lineHeight 12 puts it at 3 + 28 + 7 = 38.
		graphics.drawImage(marker, 1, 3 + selected * rowHeight() + (rowHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
		drawn= true;
	}

	private static int rowHeight() {
		return M.app.fonts.lineHeight + 2;
	}
}
