package ru.irnobi.fr;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class M extends MIDlet {
	public static M app;
	/**
	 * [0] splash, [1] menu marker, [2] scroll arrow. GameScreen.onLayout makes the array and
	 * ResourceLoader fills it.
	 */
	public static Image[] images;
	/**
	 * Set by the loader after each step (intro) and by the menu when it needs repainting.
	 */
	public static boolean screenChanged;
	/**
	 * Rune texts: the first 41 lines of labels.txt, index 40 the last rune.
	 */
	public static String[] labels;
	public Fonts fonts;
	public TextRenderer textRenderer;
	private GameScreen screen;

	protected void startApp() {
		// A resume after pauseApp shows the same screen again.
		if (screen == null) {
			app= this;
			// Fonts and textRenderer are set before the screen is built, so code reached from it,
			// such as Menu.rowHeight, finds them through M.app.
			fonts= new Fonts();
			textRenderer= new TextRenderer(fonts);
			screen= new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Works only after startApp has set app.
	 */
	public static void exit() {
		app.notifyDestroyed();
	}
}
