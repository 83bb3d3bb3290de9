package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ru.irnobi.fr.M;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, waits until its intro has loaded, and
 * drives its screen with key codes as the device sends them, through the emulator's event queue.
 */
final class Phone {
	static final int UP= -1, DOWN= -2, LEFT= -3, RIGHT= -4, FIRE= -5;
	final GameScreen screen;

	Phone() throws Exception {
		// Cleared so the wait below finds this start's MIDlet, not the last test's.
		M.app= null;
		// The system class loader makes the MIDlet's statics the ones the tests read.
		Headless.main(new String[] { "--usesystemclassloader", "ru.irnobi.fr.M" });
		for (int i= 0; !(M.app != null && Display.getDisplay(M.app).getCurrent() instanceof GameScreen); ++i) {
			// About 5 s: 500 rounds of 10 ms.
			if (i > 500) {
				fail("the MIDlet did not show its screen");
			}
			Thread.sleep(10);
		}
		screen= (GameScreen) Display.getDisplay(M.app).getCurrent();
		// The loader's counters are static: the next start must not find this one still loading.
		waitFor(3);
	}

	void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		}
		sync();
	}

	/** Returns once the emulator has handled every event queued so far. */
	static void sync() throws InterruptedException {
		final Object done= new Object();
		// The lock is held before callSerially, so the notify cannot come before wait.
		synchronized (done) {
			// callSerially runs after the events queued before it, so its notify marks them
			// handled.
			Display.getDisplay(M.app).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			// Returns after 5 s even if the emulator stalls.
			done.wait(5000);
		}
	}

	void waitFor(int state) throws Exception {
		for (int i= 0; get("state") != state; ++i) {
			// About 10 s: 500 rounds of 20 ms.
			if (i > 500) {
				fail("state " + get("state") + " instead of " + state);
			}
			Thread.sleep(20);
		}
		// Lets the paint that set the state finish.
		sync();
	}

	int get(String name) throws Exception {
		return ((Number) field(name)).intValue();
	}

	Object field(String name) throws Exception {
		// Private GameScreen fields are read by name; a rename breaks the tests at run time.
		Field field= GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel= new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Alpha is dropped so colours compare as 0xRRGGBB.
		return pixel[0] & 0xFFFFFF;
	}

	/** The pure black pixels of the image, which only the text ink gives. */
	static String ink(Image image) {
		StringBuffer ink= new StringBuffer();
		for (int y= 0; y < image.getHeight(); ++y) {
			for (int x= 0; x < image.getWidth(); ++x) {
				ink.append(rgb(image, x, y) == 0? '#':'.');
			}
			ink.append('\n');
		}
		return ink.toString();
	}
}
