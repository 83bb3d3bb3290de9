/*
 * Drives the whole app through Phone by pressing keys and reading GameScreen's private state field
 * by reflection: launch, the menu, help, exit and both readings. Each test starts a fresh MIDlet,
 * and Phone's constructor returns only once state 3 is reached, so every key sequence starts from
 * the same point. Pixel and ink probes check what was actually drawn.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ru.irnobi.fr.M;

public class JobsTest {
	/** Leaves the intro for the menu at once, as any key does. */
	private static final int ANY_KEY= '#';

	@Test
	public void launchReachesTheMenuAfterTwoSeconds() throws Exception {
		Phone phone= new Phone();
		// The constructor's wait for state 3 must leave the loader with every counted step done.
		assertEquals(ResourceLoader.total, ResourceLoader.loaded);
		long start= System.currentTimeMillis();
		phone.waitFor(4);
		// Without a key, the move from state 3 to 4 takes more than 1.5 s, and by then the splash
		// slot has been emptied.
		assertTrue(System.currentTimeMillis() - start > 1500);
		assertNull(M.images[0]);
		assertTrue(phone.screen.menu.drawn);
	}

	@Test
	public void launchReachesTheMenuAtOnceOnAKey() throws Exception {
		Phone phone= new Phone();
		phone.press('1');
		assertEquals(4, phone.get("state"));
	}

	@Test
	public void menuMovesTheMarkerAndPicks() throws Exception {
		Phone phone= new Phone();
		// '8' moves the selection down as DOWN does, so the marker ends on row 2. Menu.draw
		// centres the marker at y = 3 + selected*row + row/2, so the probe at x 3 lands on it only
		// for the selected row.
		phone.press(ANY_KEY, Phone.DOWN, '8');
		int row= M.app.fonts.lineHeight + 2;
		assertEquals(0x5A3A1A, Phone.rgb(phone.screen.menu.image, 3, 3 + 2 * row + row / 2));
		assertEquals(0xC9A77E, Phone.rgb(phone.screen.menu.image, 3, 3 + row / 2));
		// UP brings the selection back to row 1, and -6 picks it, which gives state 10 with mode
		// 1.
		phone.press(Phone.UP, -6);
		assertEquals(10, phone.get("state"));
		assertEquals(1, phone.get("mode"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone= new Phone();
		// UP from row 0 wraps to the last item in Menu.pick. Firing that item ends the MIDlet, so
		// the emulator no longer holds M.app.
		phone.press(ANY_KEY, Phone.UP, Phone.FIRE);
		assertNotSame(M.app, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void helpScrollsToTheEndAndGoesBack() throws Exception {
		Phone phone= new Phone();
		// '5' maps to 10015, which is in the fire group, so it picks row 2 just as FIRE would.
		phone.press(ANY_KEY, Phone.DOWN, Phone.DOWN, '5');
		assertEquals(20, phone.get("state"));
		// Thirty presses are more than the text needs, so scroll must stop at maxScroll, which the
		// test expects to be between 1 and 29.
		for (int i= 0; i < 30; ++i) {
			phone.press(Phone.DOWN);
		}
		int end= phone.get("scroll");
		assertTrue(end > 0 && end < 30);
		assertEquals(end, phone.get("maxScroll"));
		phone.press(Phone.UP);
		assertEquals(end - 1, phone.get("scroll"));
		phone.press(Phone.FIRE);
		assertEquals(4, phone.get("state"));
	}

	@Test
	public void oneRuneReading() throws Exception {
		Phone phone= new Phone();
		phone.press(ANY_KEY, Phone.FIRE);
		assertEquals(10, phone.get("state"));
		phone.press(Phone.FIRE);
		assertEquals(11, phone.get("state"));
		phone.press(Phone.FIRE);
		phone.waitFor(51);
		phone.press('0');
		phone.waitFor(60);
		// LEFT then UP must leave the cursor at column 4, row 4.
		phone.press(Phone.LEFT, Phone.UP);
		assertEquals(4, phone.get("cursorCol"));
		assertEquals(4, phone.get("cursorRow"));
		phone.press(Phone.FIRE);
		assertEquals(90, phone.get("state"));
		phone.waitFor(100);
		assertShowsResult(phone);
		phone.press(Phone.FIRE);
		assertEquals(4, phone.get("state"));
	}

	@Test
	public void threeRuneReading() throws Exception {
		Phone phone= new Phone();
		phone.press(ANY_KEY, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.waitFor(51);
		phone.press(Phone.FIRE);
		phone.waitFor(70);
		// RIGHT and then two fires fill placements 0 and 1 with {1,0} and {0,0}.
		phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		byte[][] placements= (byte[][]) phone.field("placements");
		assertArrayEquals(new byte[] { 1, 0 }, placements[0]);
		assertArrayEquals(new byte[] { 0, 0 }, placements[1]);
		// Both cells are marked already: the presses change nothing.
		phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		// A placement that was never filled keeps {-1,-1}.
		assertArrayEquals(new byte[] { -1, -1 }, placements[2]);
		assertEquals(1, phone.get("cursorCol"));
		assertEquals(70, phone.get("state"));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(90, phone.get("state"));
		phone.waitFor(100);
		// Each of the three results is checked and then dismissed with FIRE; the last one returns
		// to state 4.
		for (int result= 0; result < 3; ++result) {
			assertShowsResult(phone);
			phone.press(Phone.FIRE);
		}
		assertEquals(4, phone.get("state"));
	}

	private static void assertShowsResult(Phone phone) throws Exception {
		assertEquals(100, phone.get("state"));
		GameScreen screen= phone.screen;
		assertEquals(0xEADBC8, Phone.rgb((Image) phone.field("background"), screen.width / 2, screen.height / 20 + 2));
		Image dialog= (Image) phone.field("dialogImage");
		Image expected= Image.createImage(dialog.getWidth(), dialog.getHeight());
		M.app.textRenderer.drawText(M.labels[phone.get("runeIndex")], expected, 0, 1, 0, 0);
		assertEquals(Phone.ink(expected), Phone.ink(dialog));
	}
}
