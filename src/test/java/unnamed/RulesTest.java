/*
 * Checks the rules below the screen flow: how key codes map to game keys and key groups, how
 * TextRenderer wraps text and what it returns, and the shape of what ResourceLoader yields. Each
 * test first starts the MIDlet through Phone, because M.app, its fonts and the loaded data are
 * needed.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import ru.irnobi.fr.M;
import ru.irnobi.fr.TextRenderer;

public class RulesTest {

	@Test
	public void keysMapToTheGameCodesAndGroups() throws Exception {
		GameScreen screen= new Phone().screen;
		// The arrows and fire give 100..400 and 10000. '5' gives 10015 and '2' gives 112, which
		// fall in the fire and up groups, and 'a' gives 0.
		int[] codes= { -1, -2, -3, -4, -5, '5', '2', -6, -7, '*', 'a' };
		int[] gameKeys= { 100, 200, 300, 400, 10000, 10015, 112, 11000, 12000, 20, 0 };
		for (int i= 0; i < codes.length; ++i) {
			assertEquals("key " + codes[i], gameKeys[i], screen.toGameKey(codes[i]));
		}
		assertTrue(FullScreenCanvas.isSameKeyGroup(10015, 10000));
		assertTrue(FullScreenCanvas.isSameKeyGroup(12000, 10000));
		assertTrue(FullScreenCanvas.isSameKeyGroup(112, 100));
		assertFalse(FullScreenCanvas.isSameKeyGroup(218, 100));
		assertFalse(FullScreenCanvas.isSameKeyGroup(1011, 100));
		assertTrue(FullScreenCanvas.isSameKeyGroup(2013, 2000));
		assertFalse(FullScreenCanvas.isSameKeyGroup(20, 21));
		// 0 is in no group, not even its own, so an unmapped key never matches.
		assertFalse(FullScreenCanvas.isSameKeyGroup(0, 0));
	}

	@Test
	public void drawTextWrapsSkipsAndTellsWhatRemains() throws Exception {
		new Phone();
		TextRenderer renderer= M.app.textRenderer;
		int line= M.app.fonts.lineHeight;
		// This width is one pixel over "aaa bbb". lineEnd takes "aaa", then "aaa bbb", finds "aaa
		// bbb ccc" too wide and stops at 7. "ccc" then ends at the '\r' at 11, and "dd" follows,
		// three lines in all.
		int width= M.app.fonts.font.stringWidth("aaa bbb") + 1;
		// "aaa bbb" fits the width, "ccc" wraps; '\r' starts "dd" on a line of its own.
		String text= "aaa bbb ccc\rdd";
		// With y at 1, a third line would start at 1 + 2*line and end past the height, so the call
		// returns true. Room for three lines gives false, and skipping one line leaves two, which
		// fit.
		assertTrue(renderer.drawText(text, Image.createImage(width, 2 * line + 1), 0, 1, 0, 0));
		assertFalse(renderer.drawText(text, Image.createImage(width, 3 * line + 1), 0, 1, 0, 0));
		assertFalse(renderer.drawText(text, Image.createImage(width, 2 * line + 1), 0, 1, 1, 0));
		Image drawn= Image.createImage(width, 3 * line + 1);
		// Skipping the first line draws "ccc" at y 1 and "dd" one line lower.
		renderer.drawText(text, drawn, 0, 1, 1, 0);
		Image expected= Image.createImage(width, 3 * line + 1);
		renderer.drawLabel("ccc", expected, 0, 1, 0);
		renderer.drawLabel("dd", expected, 0, 1 + line, 0);
		assertEquals(Phone.ink(expected), Phone.ink(drawn));
	}

	@Test
	public void loaderGivesSixPicturesAndRuneSheets() throws Exception {
		new Phone();
		// offsets holds six ends, the last equal to data's length. Each slice between them must
		// decode as an image, since createImage throws otherwise.
		assertEquals(6, ResourceLoader.offsets.length);
		assertEquals(ResourceLoader.data.length, ResourceLoader.offsets[5]);
		int start= 0;
		for (int i= 0; i < 6; ++i) {
			Image.createImage(ResourceLoader.data, start, ResourceLoader.offsets[i] - start);
			start= ResourceLoader.offsets[i];
		}
		// Both rune sheets split evenly into 5 columns and 4 rows.
		for (byte part= 0; part < 2; ++part) {
			Image sheet= ResourceLoader.loadPart(part);
			assertEquals(0, sheet.getWidth() % 5);
			assertEquals(0, sheet.getHeight() % 4);
		}
		// There are 41 labels, and the last contains the given word past its first character.
		assertEquals(41, M.labels.length);
		assertTrue(M.labels[40].indexOf("пустая") > 0);
	}
}
