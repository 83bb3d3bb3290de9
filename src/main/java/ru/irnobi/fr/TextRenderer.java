package ru.irnobi.fr;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text into images in the app's font. The last argument of both calls selects a font;
 * the app has one, index 0.
 */
public final class TextRenderer {
	private static final int INK= 0x000000;
	private final Fonts fonts;

	public TextRenderer(Fonts fonts) {
		this.fonts= fonts;
	}

	/**
	 * Wraps text to the image width at spaces, starting a new paragraph at '\r', skips the first
	 * firstLine lines and draws the lines that fit below y. Returns true while lines remain below
	 * the image, false once the end of the text has been drawn.
	 */
	public boolean drawText(String text, Image image, int x, int y, int firstLine, int fontIndex) {
		Graphics graphics= inkOn(image);
		int line= 0;
		int start= 0;
		while (start < text.length()) {
			// Lines wrap to the width right of x, so x acts as the left margin.
			int end= lineEnd(text, start, image.getWidth() - x);
			if (line >= firstLine) {
				int top= y + (line - firstLine) * fonts.lineHeight;
				// A line that would cross the bottom edge is not drawn in part; it counts as
				// remaining.
				if (top + fonts.lineHeight > image.getHeight()) {
					return true;
				}
				graphics.drawSubstring(text, start, end - start, x, top, Graphics.TOP | Graphics.LEFT);
			}
			++line;
			// The space or '\r' the line ends at is not drawn on either line.
			start= (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\r'))? end + 1:end;
		}
		return false;
	}

	public void drawLabel(String text, Image image, int x, int y, int fontIndex) {
		inkOn(image).drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private Graphics inkOn(Image image) {
		Graphics graphics= image.getGraphics();
		graphics.setFont(fonts.font);
		graphics.setColor(INK);
		return graphics;
	}

	/**
	 * The end of the line that starts at start: the last space before the width runs out, else
	 * the paragraph end. The first word is taken whole even when it is wider than the line.
	 */
	private int lineEnd(String text, int start, int width) {
		int paragraphEnd= text.indexOf('\r', start);
		if (paragraphEnd < 0) {
			paragraphEnd= text.length();
		}
		int end= start;
		do {
			// Searching from end + 1 passes over the space the last candidate ended at.
			int next= text.indexOf(' ', end + 1);
			if ((next < 0) || (next > paragraphEnd)) {
				next= paragraphEnd;
			}
			// Without end > start a too-wide first word would give an empty line and start would
			// never advance.
			if ((end > start) && (fonts.font.substringWidth(text, start, next - start) > width)) {
				break;
			}
			end= next;
		} while (end < paragraphEnd);
		return end;
	}
}
