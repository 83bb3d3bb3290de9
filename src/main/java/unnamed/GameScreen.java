/*
 * Runs a menu-driven screen as a state machine on the byte state: an intro with a loading bar
 * (states 0 to 3), the menu (4), scrolling text dialogs (10, 11, 20), a sprite animation (50 to
 * 52), a 5 × 5 board where cells are marked (60 for one cell, 70 for three), a short wait (90),
 * and a result page for a randomly drawn index (100). paint draws only the branch for the current
 * state, polls that state's timer, sleeps 30 ms and calls repaint, so it also serves as the frame
 * loop. keyPressed moves between states and sets needsRedraw or M.screenChanged so the next paint
 * redraws. loadImages and the show methods compose off-screen images that paint then blits. One
 * timestamp field is shared by all four timer handlers, and each handler must be started with
 * action 0 before it is polled with 1.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.irnobi.fr.M;

public final class GameScreen extends FullScreenCanvas {
	private byte state;
	/**
	 * Upper limit for scroll. It is reset to 120 before each dialog and lowered to the current
	 * scroll once the text has no more lines.
	 */
	private byte maxScroll= 120;
	/**
	 * Text offset passed to drawText, kept between 0 and maxScroll by adjustValue.
	 */
	private byte scroll;
	/**
	 * 0 or 1, copied from the chosen menu index. 0 takes one board cell and one result; 1 takes
	 * three marks and three results.
	 */
	private byte mode;
	/**
	 * Index into sprites. It cycles 0 to 2 in states 50 and 51 and is set to 3 for state 52.
	 */
	private byte frameIndex;
	private boolean inIntro= true;
	private boolean needsRedraw= true;
	/**
	 * Full-screen composition that is rebuilt by loadImages for each phase and drawn centred by
	 * paint.
	 */
	private Image background;
	private Image menuBuffer;
	private Image dialogImage;
	/**
	 * Four animation frames, loaded once by loadImages(5) and released when the board is built.
	 */
	private Image[] sprites= null;
	private Image cursorImage= null;
	private Image markImage= null;
	/**
	 * Graphics of the current background. loadImages(100 + n) draws onto whatever background this
	 * points to, so a fresh background must be built first.
	 */
	private Graphics bufferGraphics;
	public Menu menu= null;
	/**
	 * Text for mode 0 and mode 1. showMessage supplies its own text for id 2.
	 */
	private final String[] messages= {
	"  Считается, что гадание на одной руне - самое четкое, поскольку не позволит Вам отвлечься на посторонние идеи. Для гадания надо выбрать руну, прочитать ее значение. Чем глубже Вы постараетесь проникнуть в ее уникальную тайну, тем более подробным и полезным окажется ответ на Ваш вопрос.\r  Не рекомендуется задавать Рунам один и тот же вопрос несколько раз в день. ",
	"  Этот вариант гадания позволит Вам увидеть ситуацию в динамике: ее настоящее положение, рекомендуемое направление Ваших действий в сложившихся обстоятельствах и описание того, что Вы получите в итоге. \r  Не рекомендуется задавать Рунам один и тот же вопрос несколько раз в день. "
	};
	/**
	 * Board geometry computed in loadImages(10) and used by paint for cursor and mark positions.
	 */
	private byte boardX;
	private byte boardY;
	private byte cellGap;
	private byte cursorCol;
	private byte cursorRow;
	private byte cellWidth;
	private byte cellHeight;
	/**
	 * Index drawn by startRound, from 0 to 40. It selects both the text label and the image part.
	 */
	private byte runeIndex;
	/**
	 * Up to three (col, row) marks. A -1 column means a free slot. Slots fill in order, so the
	 * first negative entry ends the list.
	 */
	private byte[][] placements= { { -1, -1 }, { -1, -1 }, { -1, -1 } };
	/**
	 * Number of further results a confirm can still draw in state 100.
	 */
	private byte roundsLeft;
	private Random random= new Random();
	private long timestamp;
	/**
	 * Set after the first frame step, so the animation cannot end before completing a 0 to 1 to 2
	 * to 0 cycle.
	 */
	private boolean frameAdvanced;

	/**
	 * When layoutPending is set, onLayout is not run here.
	 */
	public GameScreen() {
		if (!layoutPending) {
			onLayout();
		}
	}

	/**
	 * Puts the screen back at state 0 with the intro flags set, then resets and starts
	 * ResourceLoader. The menu and its buffer are created only once. With a line height of 12 and
	 * four items, the buffer is 75 × ((12 + 2) × 4 + 6) = 75 × 62.
	 */
	public final void onLayout() {
		state= 0;
		M.images= new Image[3];
		ResourceLoader.reset();
		inIntro= true;
		needsRedraw= true;
		ResourceLoader.load();
		if (menu == null) {
			menu= new Menu(this, width, height);
			menu.itemWidth= 75;
			menu.items= new String[] { "ОДНА РУНА", "ТРИ РУНЫ", "ПОМОЩЬ", "ВЫХОД" };
			menu.build();
			menuBuffer= Image.createImage(menu.itemWidth, (M.app.fonts.lineHeight + 2) * menu.items.length + 6);
		}
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		if (inIntro) {
			// States 0 and 1 both run in the first paint call, because state 0 increments state
			// before the state 1 test.
			if (state == 0) {
				graphics.setColor(11306854);
				graphics.fillRect(0, 0, width, height);
				++state;
			}
			if (state == 1) {
				if (M.images != null) {
					graphics.drawImage(M.images[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				graphics.setColor(14272439);
				graphics.drawRect((width / 2) - 50, height - 12, 100, 10);
				++state;
				// The loader thread starts exactly once, because state moves on to 2 on the line
				// above.
				new Thread(ResourceLoader.loadTask).start();
			}
			// In the intro, M.screenChanged marks a new progress step from the loader thread. It is
			// cleared so the bar is only redrawn on change. In state 4 the same flag means the
			// menu needs repainting.
			if (state == 2 && M.screenChanged) {
				M.screenChanged= false;
				graphics.setColor(14272439);
				// Multiplying before dividing keeps integer precision. For example, 3 of 8 loaded
				// gives 300 / 8 = 37 px of the 100 px bar.
				graphics.fillRect((width / 2) - 50, height - 12, 100 * ResourceLoader.loaded / ResourceLoader.total, 10);
				if (ResourceLoader.loaded == ResourceLoader.total) {
					++state;
					graphics.drawImage(M.images[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
					M.screenChanged= false;
					needsRedraw= true;
					// Builds the background that the menu is later drawn over.
					loadImages(0);
				}
			}
			// The first pass draws the image and starts the 2 s timer, and later passes poll it. A
			// key press in state 3 skips the wait.
			if (state == 3 && needsRedraw) {
				if (M.images[0] != null) {
					graphics.drawImage(M.images[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				needsRedraw= false;
				handleIntroTimer(0);
			} else {
				if (state == 3) {
					handleIntroTimer(1);
				}
			}
		} else {
			if (state == 4 && M.screenChanged) {
				graphics.setColor(11306854);
				graphics.fillRect(0, 0, width, height);
				graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(menu.image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				M.screenChanged= false;
			} else {
				// This range covers the dialog states 10, 11 and 20.
				if (((state >= 10) && (state <= 25)) && needsRedraw) {
					graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
					if (dialogImage != null) {
						graphics.drawImage(dialogImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					needsRedraw= false;
				} else {
					if (((state >= 50) && (state <= 52)) && needsRedraw) {
						graphics.setColor(11306854);
						graphics.fillRect(0, 0, width, height);
						graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
						if (sprites != null) {
							// The sprite sits lower than the centre by a twentieth of the height.
							graphics.drawImage(sprites[frameIndex], width >> 1, (height >> 1) + (height / 20), Graphics.HCENTER | Graphics.VCENTER);
						}
						needsRedraw= false;
					} else {
						// Timers are polled only on frames where no redraw is pending, because the
						// redraw branches above take precedence.
						if ((state == 50) || (state == 51)) {
							handleSelectTimer(1);
						} else {
							if (state == 52) {
								handleShuffleTimer(1);
							} else {
								if (((state == 60) || (state == 70)) && needsRedraw) {
									graphics.setColor(11306854);
									graphics.fillRect(0, 0, width, height);
									graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
									if (state == 70) {
										for (byte slot= 0; slot < 3; ++slot) {
											if (placements[slot][0] < 0) {
												break;
											}
											if (markImage != null) {
												// Cell origin is boardX + col × (cellGap +
												// cellWidth). With boardX 10, cellGap 9, cellWidth
												// 24 and col 2, that is 10 + 2 × 33 = 76.
												graphics.drawImage(markImage, boardX + (placements[slot][0] * (cellGap + cellWidth)), boardY + (placements[slot][1] * (cellGap + cellHeight)), Graphics.TOP | Graphics.LEFT);
											}
										}
										
									}
									if (cursorImage != null) {
										graphics.drawImage(cursorImage, boardX + (cursorCol * (cellGap + cellWidth)), boardY + (cursorRow * (cellGap + cellHeight)), Graphics.TOP | Graphics.LEFT);
									}
									needsRedraw= false;
								} else {
									if (state == 90 && needsRedraw) {
										graphics.setColor(11306854);
										graphics.fillRect(0, 0, width, height);
										graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
										// Mode 1 shows every placed mark. Mode 0 marks only the
										// cell under the cursor, which is the chosen cell.
										if (mode != 0) {
											byte slot= 0;
											while (true) {
												if (slot >= 3 || placements[slot][0] < 0) {
													break;
												}
												if (markImage != null) {
													graphics.drawImage(markImage, boardX + (placements[slot][0] * (cellGap + cellWidth)), boardY + (placements[slot][1] * (cellGap + cellHeight)), Graphics.TOP | Graphics.LEFT);
												}
												
												++slot;
											}
										} else if (markImage != null) {
											graphics.drawImage(markImage, boardX + (cursorCol * (cellGap + cellWidth)), boardY + (cursorRow * (cellGap + cellHeight)), Graphics.TOP | Graphics.LEFT);
										}
										if (dialogImage != null) {
											graphics.drawImage(dialogImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
										}
										needsRedraw= false;
									} else {
										if (state == 90) {
											handleWaitTimer(1);
										} else {
											if ((state == 100) && needsRedraw) {
												graphics.setColor(11306854);
												graphics.fillRect(0, 0, width, height);
												if (background != null) {
													graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
												}
												if (dialogImage != null) {
													// The result box is top-aligned at 6/22 of the
													// height. showResult offsets its background copy by
													// the same amount so the two line up.
													graphics.drawImage(dialogImage, (width >> 1), ((height * 6) / 22), Graphics.HCENTER | Graphics.TOP);
												}
												needsRedraw= false;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException ex) {
		}
		repaint();
	}

	/**
	 * Dispatches on state. States 0 to 2, 50, 52 and 90 ignore keys. Group 10000 confirms, groups
	 * 100 and 200 step up and down, and groups 300 and 400 step left and right.
	 */
	public final void keyPressed(int keyCode) {
		int gameKey= toGameKey(keyCode);
		// Same hand-over to the menu as handleIntroTimer after its 2 s wait.
		if (state == 3) {
			state= 4;
			prepareMenu();
			M.images[0]= null;
			inIntro= false;
			M.screenChanged= true;
			return;
		}
		if (state == 4) {
			int index;

			// pick returns -1 when the key selects nothing, and the menu stays.
			if ((index= menu.pick(gameKey)) != -1) {
				if (index == menu.items.length - 1) {
					quit();
				}
				if (index < 2) {
					state= 10;
					maxScroll= 120;
					scroll= 0;
					mode= (byte)index;
					showMessage(scroll, index);
					// Clearing drawn lets prepareMenu redraw the menu buffer when the menu is
					// shown again.
					menu.drawn= false;
				}
				if (index == 2) {
					maxScroll= 120;
					scroll= 0;
					showHelp(scroll);
					menu.drawn= false;
				}
			}
			return;
		}
		// Confirm rebuilds the plain background before prepareMenu draws it into the menu buffer.
		// Other keys scroll the help text.
		if (state == 20) {
			if (isSameKeyGroup(gameKey, 10000)) {
				loadImages(0);
				state= 4;
				prepareMenu();
				dialogImage= null;
				M.screenChanged= true;
				return;
			}
			scroll= adjustValue(gameKey, scroll, 0, maxScroll, false);
			showHelp(scroll);
			return;
		}
		// State 10 shows the text for the chosen mode. Confirm moves to state 11, which shows the
		// common text, and confirm there starts the animation.
		if ((state == 10) || (state == 11)) {
			if (isSameKeyGroup(gameKey, 10000)) {
				if (state == 10) {
					maxScroll= 120;
					scroll= 0;
					++state;
					showMessage(scroll, 2);
				} else {
					beginRuneSelect();
				}
				return;
			}
			scroll= adjustValue(gameKey, scroll, 0, maxScroll, false);
			if (state == 10) {
				showMessage(scroll, mode);
				return;
			}
			showMessage(scroll, 2);
			return;
		}
		// Any key starts the shuffle using the fourth sprite.
		if (state == 51) {
			frameIndex= 3;
			state= 52;
			needsRedraw= true;
			handleShuffleTimer(0);
			return;
		}
		if ((state == 60) || (state == 70)) {
			if (isSameKeyGroup(gameKey, 300)) {
				// Left and right wrap around the five columns: 0 goes to 4, and 4 goes to 0
				// through the modulo.
				cursorCol= (cursorCol > 0)? (byte)(cursorCol - 1):4;
				needsRedraw= true;
				return;
			}
			if (isSameKeyGroup(gameKey, 400)) {
				++cursorCol;
				cursorCol=(byte) (cursorCol % 5);
				needsRedraw= true;
				return;
			}
			if (isSameKeyGroup(gameKey, 100)) {
				cursorRow= (cursorRow > 0)? (byte)(cursorRow - 1):4;
				needsRedraw= true;
				return;
			}
			if (isSameKeyGroup(gameKey, 200)) {
				++cursorRow;
				cursorRow=(byte) (cursorRow % 5);
				needsRedraw= true;
				return;
			}
			if (isSameKeyGroup(gameKey, 10000)) {
				if (mode != 0) {
					byte slot;

					// Find the first free slot; -1 if the cell under the cursor is already taken
					for (slot= 0; ; ) {
						// slot < 0 ends the search once the cursor cell is found among the marks.
						// For example, with (1,2) in slot 0 and the cursor on (1,2), slot becomes
						// -1 and nothing is placed. With the cursor on (3,3), slot 1 is filled and
						// the cursor returns to 0,0.
						if (slot >= 3 || slot < 0 || placements[slot][0] < 0) {
							break;
						}
						slot= (placements[slot][0] == cursorCol && placements[slot][1] == cursorRow)? -1:(byte)(slot + 1);
					}
					// Slot 2 being free means this is the third mark. The board then locks, and
					// roundsLeft = 2 gives three results in total: one from the wait timer and two
					// more on later confirms.
					if (slot == 2) {
						placements[slot][0]= cursorCol;
						placements[slot][1]= cursorRow;
						roundsLeft= 2;
						handleWaitTimer(0);
						state= 90;
					} else {
						if (slot >= 0) {
							placements[slot][0]= cursorCol;
							placements[slot][1]= cursorRow;
							cursorCol= 0;
							cursorRow= 0;
						}
					}
				} else {
					// One cell gives one result, so no extra rounds.
					roundsLeft= 0;
					handleWaitTimer(0);
					state= 90;
				}
				needsRedraw= true;
				return;
			}
		} else {
			if (state == 100) {
				if (isSameKeyGroup(gameKey, 10000)) {
					// Each confirm with rounds left draws a new result. The last confirm rebuilds
					// the background and returns to the menu.
					if (roundsLeft > 0) {
						--roundsLeft;
						startRound();
					} else {
						loadImages(0);
						state= 4;
						prepareMenu();
						M.screenChanged= true;
						return;
					}
				} else {
					scroll= adjustValue(gameKey, scroll, 0, maxScroll, false);
					showResult(scroll);
					return;
				}
			}
		}
	}

	/**
	 * Rebuilds the plain background, overlays the image part, then lays out the text. The overlay
	 * draws through bufferGraphics, so it must come after loadImages(0). Ids 100 to 140 fall
	 * inside the 100 to 200 range that loadImages accepts.
	 */
	private void startRound() {
		// Draws 0..49, then folds 32..49 onto 32..40, two draws each, so 0..31 come up half as
		// often. For example, 49 gives ((49 - 32) >> 1) + 32 = 40. runeIndex must stay within
		// M.labels and the part ids that loadImages(100 + n) handles.
		runeIndex=(byte) nextRandom(50);
		if (runeIndex > 31) {
			runeIndex=(byte) ((runeIndex - 32 >> 1) + 32);
		}
		dialogImage= null;
		loadImages(0);
		maxScroll= 120;
		scroll= 0;
		loadImages(100 + runeIndex);
		showResult(scroll);
	}

	private static void quit() {
		M.exit();
	}

	/**
	 * Creates a new dialog of width − 2 by 8/11 of the height. With a 176 × 208 screen that is 174
	 * × 151. The background copy is then placed at (87 − 88, 75 − 104) = (−1, −29).
	 */
	private void showMessage(byte offset, int messageId) {
		String text;

		if (messageId < 2) {
			text= messages[messageId];
		}
		else {
			text = "  К рунам можно обращаться с любым, интересующим Вас, вопросом.\r  Сосредоточьтесь, нажмите любую кнопку для начала гадания. ";
		}
		dialogImage= null;
		dialogImage= Image.createImage(width - 2, (height * 8) / 11);
		Graphics graphics= dialogImage.getGraphics();
		if (background != null) {
			// This offset centres the background under the dialog, which paint draws centred
			// (HCENTER | VCENTER).
			graphics.drawImage(background, (dialogImage.getWidth() >> 1) - (width >> 1), (dialogImage.getHeight() >> 1) - (height >> 1), Graphics.TOP | Graphics.LEFT);
		}
		boolean moreText= M.app.textRenderer.drawText(text, dialogImage, 0, 1, offset, 0);
		// When drawText returns false, the scroll limit is pinned at the current scroll position, so
		// adjustValue cannot step past it. This reads the field scroll, not the offset argument.
		if (!moreText) {
			maxScroll= scroll;
		}
		// The arrow image is clipped to show scroll state. Mid-text shows it whole. At the end
		// (scroll == maxScroll) only its top half is drawn, and at the start only its bottom half.
		if ((scroll > 0) && (scroll < maxScroll)) {
			graphics.setClip(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
		} else {
			if (scroll > 0) {
				graphics.setClip((dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - M.images[2].getHeight(), M.images[2].getWidth(), M.images[2].getHeight() >> 1);
			} else {
				graphics.setClip((dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - (M.images[2].getHeight() >> 1), M.images[2].getWidth(), M.images[2].getHeight() >> 1);
			}
		}
		graphics.drawImage(M.images[2], (dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - M.images[2].getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
		needsRedraw= true;
	}

	/**
	 * Same layout as showMessage with fixed text. It sets state 20 itself, so the menu and
	 * scrolling in help both land here.
	 */
	private void showHelp(byte offset) {
		state= 20;
		dialogImage= null;
		dialogImage= Image.createImage(width - 2, (height * 8) / 11);
		Graphics graphics= dialogImage.getGraphics();
		if (background != null) {
			graphics.drawImage(background, (dialogImage.getWidth() >> 1) - (width >> 1), (dialogImage.getHeight() >> 1) - (height >> 1), Graphics.TOP | Graphics.LEFT);
		}
		boolean moreText= M.app.textRenderer.drawText("  Гадание на рунах - это таинственная и чудесная европейская гадательная система, основанная на интерпретации 24-х основных символов и одной пустой, чистой, руны. \r\r  Для начала гадания сосредоточьтесь, сформулируйте тему гадания, выберите вариант гадания: Одна руна или Три руны, начните гадание. ", dialogImage, 0, 1, offset, 0);
		if (!moreText) {
			maxScroll= scroll;
		}
		if ((scroll > 0) && (scroll < maxScroll)) {
			graphics.setClip(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
		} else {
			if (scroll > 0) {
				graphics.setClip((dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - M.images[2].getHeight(), M.images[2].getWidth(), M.images[2].getHeight() >> 1);
			} else {
				graphics.setClip((dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - (M.images[2].getHeight() >> 1), M.images[2].getWidth(), M.images[2].getHeight() >> 1);
			}
		}
		graphics.drawImage(M.images[2], (dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - M.images[2].getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
		needsRedraw= true;
	}

	/**
	 * Height is 13/22 of the screen. The background is shifted up by 6/22 of the height to match
	 * where paint places this box.
	 */
	private void showResult(byte offset) {
		dialogImage= null;
		dialogImage= Image.createImage(width - 2, (height * 13) / 22);
		Graphics graphics= dialogImage.getGraphics();
		if (background != null) {
			graphics.drawImage(background, (dialogImage.getWidth() >> 1) - (width >> 1), -((height * 6) / 22), Graphics.TOP | Graphics.LEFT);
		}
		// Text comes from M.labels at runeIndex, starting at the current offset.
		boolean moreText= M.app.textRenderer.drawText(M.labels[runeIndex], dialogImage, 0, 1, offset, 0);
		if (!moreText) {
			maxScroll= scroll;
		}
		if ((scroll > 0) && (scroll < maxScroll)) {
			graphics.setClip(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
		} else {
			if (scroll > 0) {
				graphics.setClip((dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - M.images[2].getHeight(), M.images[2].getWidth(), M.images[2].getHeight() >> 1);
			} else {
				graphics.setClip((dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - (M.images[2].getHeight() >> 1), M.images[2].getWidth(), M.images[2].getHeight() >> 1);
			}
		}
		graphics.drawImage(M.images[2], (dialogImage.getWidth() - M.images[2].getWidth()) - 1, dialogImage.getHeight() - M.images[2].getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
		needsRedraw= true;
	}

	/**
	 * Group 100 decrements and group 200 increments, either clamping at min and max or wrapping
	 * when wrap is set. Any other key returns value unchanged. For example, 120 with max 120 and
	 * group 200 stays 120.
	 */
	private byte adjustValue(int key, byte value, int min, int max, boolean wrap) {
		byte result= value;

		if (isSameKeyGroup(key, 100)) {
			result= (byte) ((result > min)? result - 1:(wrap ? max : min));
		} else {
			if (isSameKeyGroup(key, 200)) {
				result= (byte) ((result < max)? result + 1:(wrap ? min : max));
			}
		}
		return result;
	}

	/**
	 * Enters the animation: builds the tiled background, loads the sprites if needed, and starts
	 * the frame timer at frame 0.
	 */
	private void beginRuneSelect() {
		state= 50;
		loadImages(1);
		dialogImage= null;
		loadImages(5);
		frameIndex= 0;
		handleSelectTimer(0);
		needsRedraw= true;
	}

	/**
	 * Repaints the menu buffer only when menu.drawn is false. Clearing it elsewhere forces the
	 * redraw.
	 */
	private void prepareMenu() {
		if (!menu.drawn) {
			Graphics graphics= menuBuffer.getGraphics();
			if (background != null) {
				graphics.drawImage(background, (menuBuffer.getWidth() >> 1) - (width >> 1), (menuBuffer.getHeight() >> 1) - (height >> 1), Graphics.TOP | Graphics.LEFT);
			}
			menu.draw(menuBuffer, M.images[1]);
		}
	}

	/**
	 * Builds images by id: 0 is the centred emblem background, 1 is the tiled background, 5 is the
	 * sprites, 10 is the board, and 100 to 200 overlays one image part onto the current
	 * background. Unmatched ids only reach System.gc.
	 */
	private void loadImages(int id) {
		if (id == 0) {
			Image emblem= loadSprite(1);
			background= null;
			background= Image.createImage(width, height);
			bufferGraphics= background.getGraphics();
			bufferGraphics.setColor(11306854);
			bufferGraphics.fillRect(0, 0, width, height);
			bufferGraphics.drawImage(emblem, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (id == 1) {
			Image tile= loadSprite(0);
			background= Image.createImage(width, height);
			bufferGraphics= background.getGraphics();
			bufferGraphics.setColor(11306854);
			bufferGraphics.fillRect(0, 0, width, height);
			int tileWidth= tile.getWidth();
			// Using <= adds a final partial tile covering the remainder.
			for (int x= 0; x <= width / tileWidth; ++x) {
				bufferGraphics.drawImage(tile, x * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
			}
			Image bottom= loadSprite(2);
			bufferGraphics.drawImage(bottom, 0, height - bottom.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else if (id == 5) {
			if (sprites == null) {
				sprites= new Image[4];
				ResourceLoader.loadSprites(sprites);
			}
		} else if (id == 10) {
			background= null;
			Image cell= loadSprite(3);
			background= Image.createImage(width, height);
			bufferGraphics= background.getGraphics();
			bufferGraphics.setColor(11306854);
			bufferGraphics.fillRect(0, 0, width, height);
			cellWidth=(byte) cell.getWidth();
			cellHeight=(byte) cell.getHeight();
			// Gap is the smaller of the two slacks divided by 6. With a 176 × 208 screen and 24 px
			// cells, that is min(56 / 6, 88 / 6) = 9, boardX = (176 − 120 − 36) >> 1 = 10 and
			// boardY = (208 − 120 − 36) >> 1 = 26.
			cellGap=(byte) Math.min((width - (5 * cellWidth)) / 6, (height - (5 * cellHeight)) / 6);
			boardX=(byte) ((width - (5 * cellWidth) - (4 * cellGap)) >> 1);
			boardY=(byte) ((height - (5 * cellHeight) - (4 * cellGap)) >> 1);
			int col= 0;
			while (col < 5) {
				int row= 0;
				while (row < 5) {
					bufferGraphics.drawImage(cell, boardX + (col * (cellGap + cellWidth)), boardY + (row * (cellGap + cellHeight)), Graphics.TOP | Graphics.LEFT);
					++row;
				}
				++col;
			}
			if (cursorImage == null) {
				cursorImage= loadSprite(4);
			}
			if (markImage == null) {
				markImage= loadSprite(5);
			}
		} else if ((id >= 100) && (id <= 200)) {
			// Ids 100 to 119 use part 0, ids 120 to 139 use part 1, and higher ids use part 2. So
			// partIds 0 to 19 and 20 to 39 index two sheets, and 40 is its own image.
			Image partImage= ResourceLoader.loadPart((id < 120) ? (byte)0 : ((id < 140) ? (byte)1 : (byte)2));

			if (partImage != null) {
				int partId= id - 100;
				int stepX;
				int stepY;
				int unitWidth;

				// Part 40 is a whole image; the others are cells of a 5 x 4 sheet
				if (partId == 40) {
					unitWidth= partImage.getWidth();
					stepY= partImage.getHeight();
					stepX= unitWidth;
				} else {
					unitWidth= partImage.getWidth() / 5;
					stepX= unitWidth;
					stepY= partImage.getHeight() / 4;
				}
				bufferGraphics= background.getGraphics();
				// The clip window is centred horizontally, nudged left by stepX / 15, and starts
				// at a twentieth of the height.
				int clipX= (width >> 1) - (stepX >> 1) - (stepX / 15);
				int clipY= height / 20;
				bufferGraphics.setClip(clipX, clipY, stepX, stepY);
				if (partId == 40) {
					bufferGraphics.drawImage(partImage, clipX, clipY, Graphics.TOP | Graphics.LEFT);
				} else {
					// The sheet is shifted so that only the wanted cell falls inside the clip. For
					// partId 27, column (7 % 5) = 2 and row 7 / 5 = 1, so drawX = clipX − 2 ×
					// unitWidth and drawY = clipY − stepY.
					int drawX= (partId < 20)? clipX - ((partId % 5) * unitWidth):clipX - (((partId - 20) % 5) * unitWidth);
					int drawY= (partId < 20)? clipY - (partId / 5) * stepY:clipY - ((partId - 20) / 5) * stepY;
					bufferGraphics.drawImage(partImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				bufferGraphics.setClip(0, 0, background.getWidth(), background.getHeight());
			}
		}
		System.gc();
	}

	/**
	 * Each entry in offsets is used as an end offset into data. Image i spans offsets[i − 1] up to
	 * offsets[i], and image 0 starts at 0. With offsets {100, 250}, index 1 is the 150 bytes from
	 * 100.
	 */
	private static Image loadSprite(int index) {
		Image img;
		int imageSize;

		if (index == 0) {
			imageSize= ResourceLoader.offsets[0];
			img= Image.createImage(ResourceLoader.data, 0, imageSize);
		}
		else {
			imageSize= ResourceLoader.offsets[index] - ResourceLoader.offsets[index - 1];
			img= Image.createImage(ResourceLoader.data, ResourceLoader.offsets[index - 1], imageSize);
		}
		return img;
	}

	/**
	 * The remainder of nextInt lies in −(n − 1) to n − 1, and abs maps it to 0 to n − 1.
	 */
	private int nextRandom(int number) {
		return Math.abs(random.nextInt() % number);
	}

	/**
	 * Action 0 records the start time. Action 1 enters the menu once more than 2000 ms have
	 * passed.
	 */
	private void handleIntroTimer(int action) {
		if (action == 0) {
			timestamp= System.currentTimeMillis();
		} else if ((action == 1) && (System.currentTimeMillis() - timestamp > 2000L)) {
			state= 4;
			prepareMenu();
			M.images[0]= null;
			inIntro= false;
			M.screenChanged= true;
		}
	}

	/**
	 * Every 200 ms the frame steps 0, 1, 2, 0. The next tick after frame 0 has been reached again
	 * sets state 51. The tick after that finds frameAdvanced cleared, so the cycle continues in
	 * state 51 until a key is pressed.
	 */
	private void handleSelectTimer(int action) {
		if (action == 0) {
			timestamp= System.currentTimeMillis();
			frameAdvanced= false;
		} else if ((action == 1) && (System.currentTimeMillis() - timestamp > 200L)) {
			timestamp= System.currentTimeMillis();
			if (frameAdvanced && (frameIndex == 0)) {
				frameAdvanced= false;
				state= 51;
			} else {
				++frameIndex;
				frameIndex=(byte) (frameIndex % 3);
				frameAdvanced= true;
			}
			needsRedraw= true;
		}
	}

	/**
	 * After 1 s the sprites are released, the board is built, and the cursor is reset. Mode 1 also
	 * clears all three marks for state 70.
	 */
	private void handleShuffleTimer(int action) {
		if (action == 0) {
			timestamp= System.currentTimeMillis();
		} else if ((action == 1) && (System.currentTimeMillis() - timestamp > 1000L)) {
			sprites= null;
			loadImages(10);
			cursorCol= 0;
			cursorRow= 0;
			if (mode == 0) {
				state= 60;
			} else {
				state= 70;
				placements= new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 } };
			}
			needsRedraw= true;
		}
	}

	/**
	 * Action 0 draws a bordered label box that is half the screen width and one text line plus 4
	 * px high. Action 1, after 1000 ms, replaces it with the first result and enters state 100.
	 */
	private void handleWaitTimer(int action) {
		if (action == 0) {
			dialogImage= null;
			dialogImage= Image.createImage(width >> 1, M.app.fonts.lineHeight + 4);
			Graphics graphics= dialogImage.getGraphics();
			graphics.setColor(11306854);
			graphics.fillRect(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
			graphics.setColor(14272439);
			graphics.drawRect(0, 0, dialogImage.getWidth() - 1, dialogImage.getHeight() - 1);
			M.app.textRenderer.drawLabel("Подождите...", dialogImage, 1, 2, 0);
			needsRedraw= true;
			timestamp= System.currentTimeMillis();
		} else if ((action == 1) && (System.currentTimeMillis() - timestamp > 1000L)) {
			dialogImage= null;
			startRound();
			state= 100;
			needsRedraw= true;
		}
	}
}
