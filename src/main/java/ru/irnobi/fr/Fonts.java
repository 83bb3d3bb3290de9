package ru.irnobi.fr;

import javax.microedition.lcdui.Font;

/**
 * The one font the app draws its text in. The small size keeps the longest menu item and the
 * marker within the 75-px menu.
 */
public final class Fonts {
	public final Font font= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Menu rows step by this height plus 2; text lines step by it exactly.
	 */
	public final int lineHeight= font.getHeight();
}
