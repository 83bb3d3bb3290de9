package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import ru.irnobi.fr.M;

/**
 * Loads the app's pictures and rune texts from the jar. The splash comes at once; the rest
 * comes step by step on the loader thread, so the intro can show the progress.
 */
public final class ResourceLoader {
	/**
	 * The six pictures that data holds back to back: top tile, centre emblem, bottom strip, board
	 * cell, board cursor, board mark.
	 */
	private static final String[] DATA_FILES= { "/top.png", "/emblem.png", "/bottom.png", "/cell.png", "/cursor.png", "/mark.png" };
	public static byte[] data;
	/**
	 * offsets[i] is the end of picture i in data.
	 */
	public static int[] offsets;
	public static int loaded;
	public static int total;

	public static final Runnable loadTask= new Runnable() {
		public void run() {
			try {
				ByteArrayOutputStream out= new ByteArrayOutputStream();
				offsets= new int[DATA_FILES.length];
				for (int i= 0; i < DATA_FILES.length; ++i) {
					// size() counts every byte so far, so picture i runs from offsets[i-1], or 0,
					// to offsets[i].
					offsets[i]= read(DATA_FILES[i], out).size();
					step();
				}
				// Copied once, after all six pictures are in.
				data= out.toByteArray();
				M.images[1]= image("/marker.png");
				step();
				M.images[2]= image("/arrow.png");
				step();
				ByteArrayOutputStream text= read("/labels.txt", new ByteArrayOutputStream());
				// The file needs at least 41 lines each ended by '\n'; a shorter one makes indexOf
				// return -1 and substring throw.
				M.labels= lines(new String(text.toByteArray(), "UTF-8"), 41);
				step();
			} catch (IOException ex) {
				// Unchecked, because Runnable.run cannot throw IOException.
				throw new RuntimeException(ex.toString());
			}
		}
	};

	public static void reset() {
		loaded= 0;
	}

	public static void load() {
		M.images[0]= image("/splash.png");
		// One step per data picture plus marker, arrow and labels: 9, matching the step() calls in
		// loadTask.
		total= 3 + DATA_FILES.length;
	}

	/**
	 * Frames 0..2 of the selection animation and 3, the shuffle.
	 */
	public static void loadSprites(Image[] sprites) {
		for (int i= 0; i < sprites.length; ++i) {
			sprites[i]= image("/frame" + i + ".png");
		}
	}

	/**
	 * Parts 0 and 1 are sheets of 5 columns by 4 rows, rune pictures 0..19 and 20..39; part 2 is
	 * the picture of rune 40.
	 */
	public static Image loadPart(byte part) {
		return image("/part" + part + ".png");
	}

	private static void step() {
		++loaded;
		M.screenChanged= true;
	}

	private static Image image(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException ex) {
			throw new RuntimeException(name + ": " + ex);
		}
	}

	private static ByteArrayOutputStream read(String name, ByteArrayOutputStream out) throws IOException {
		InputStream in= ResourceLoader.class.getResourceAsStream(name);
		byte[] buffer= new byte[1024];
		// With a non-empty buffer read returns -1 at the end, never 0.
		for (int count; (count= in.read(buffer)) > 0; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out;
	}

	private static String[] lines(String text, int count) {
		String[] lines= new String[count];
		int start= 0;
		for (int i= 0; i < count; ++i) {
			int end= text.indexOf('\n', start);
			// The '\n' is dropped from the line.
			lines[i]= text.substring(start, end);
			start= end + 1;
		}
		return lines;
	}
}
