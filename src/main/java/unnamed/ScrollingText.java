/*
 * Lays out and animates text inside a rectangle, either as one line clipped to the width that
 * slides sideways, or as wrapped lines that scroll vertically. configure (or setupScrolling, which
 * first switches on the wrapped mode) stores geometry and calls setText, which precomputes each
 * line's x position and width plus the scroll window. update advances the offsets once per tick
 * and paint draws from the same state. The updating flag makes update and paint return early while
 * setText rebuilds the line arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingText {
	public static final int SCROLL_TOP = 2;
	public static final int SCROLL_LEADINTRO = 0; // scrolling controlled by
													// directional keys
	public static final int SCROLL_NOLEADIN = 1; // automatic scrolling back
													// and forth
	public static final int ALIGN_NONE = 0;
	public static final int ALIGN_RIGHT = 2;

	public static final int LINE_SPACING = 12;

	public static final int FONT_SIZE = 10;

	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_JUSTIFY = 3;

	private boolean multiLine; // true for wrapped, vertically scrolling text
	private GameScreen screen;

	private String[] lines;
	private int[] lineX;
	private int[] lineWidth;

	private int x, y; // position of either left top of text or left top of
						// scroll window.
	private int width; // width of the text area.
	private int height; // height of the text area.

	// RIGHT-TO-LEFT VARIABLES
	private int offset, ellipsis, pad;
	/**
	 * Pixels moved per tick for single-line text; its sign gives the direction and is flipped at
	 * each end of the bounce.
	 */
	private int step;

	// SCROLLING VARIABLES
	private int mode;
	private int lineHeight;
	private int startY;
	private int visibleLines, firstLine;
	private int pixelOffset; // up to lineheight, the amount of pixels to offset
								// single lines. Constant increment.
	private boolean forward; // scroll text forward or in reverse order?

	// TEXT LAYOUT
	private int alignment;
	private boolean wrap;
	private int fontMode;
	private int spacing;

	/**
	 * True only while setText replaces the arrays that update and paint index.
	 */
	private boolean updating;
	/**
	 * In SCROLL_TOP, counts how many lines the text has moved past the end; paint skips that many
	 * lines and shifts the rest.
	 */
	private int overflowLines;
	private int spare;
	/**
	 * Delay counter for the single-line pause and SCROLL_NOLEADIN, and a count of whole-line steps
	 * in SCROLL_TOP.
	 */
	private int tickCount;
	private int lineGap;
	private int scrollStep;
	private int fontHeight;

	public ScrollingText(GameScreen screen_) {
		screen = screen_;
		multiLine = false;
	}

	// Multi-line scrolling text
	public void setupScrolling(String text, int x, int y, int width, int height, int fontMode, int spacing, int align, int mode) {
		// multiLine must be true before configure so setText takes the wrapping branch; nothing in
		// the class sets it back to false.
		this.mode = mode;
		multiLine = true;
		forward = true;
		overflowLines = 0;
		lineGap = 10;
		configure(text, x, y, width, height, fontMode, spacing, align, false);
	}

	public void configure(String text, int x, int y, int width, int height, int fontMode, int spacing, int align, boolean pingpong) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		 
		this.fontMode = fontMode;
		this.spacing = spacing;
		this.alignment = align;
		
		// when set, single-line text wraps around instead of bouncing back
		if (pingpong) {
			wrap = true;
		} else {
			wrap = false;
		}

		setText(text);
	}
	
	public void setText(String text) {

		updating = true;
		lines = null;
		lineX = null;
		lineWidth = null;

		if (!multiLine) {
			// THIS IS ONLY SET WITH CLIPPING TEXT, I.E. NO WRAPPING NEEDED.
			lines = new String[1];
			this.lines[0] = text;
			// Width of one "W", used as a right margin when bouncing and clipping single-line
			// text.
			this.ellipsis = screen.measureText("W", spacing, fontMode <= 4);
			this.step = 2;
			this.offset = 0;
			tickCount = 0;
		}
		else {
			forward = true;
			overflowLines = 0;
			pixelOffset = 0;	
			lines = screen.wrapLines(text, width, fontMode, spacing);
		}

		lineX = new int[lines.length];
		lineWidth = new int[lines.length];

		String tmp;
		int tmpX = 0;
		for (int i = 0; i < lines.length; i++) {
			tmp = lines[i];
			// Width of "...", reserved when a too-wide single line is clipped so the ellipsis
			// still fits.
			tmpX = screen.measureText("...", spacing, fontMode <= 4);
			lineWidth[i] = screen.measureText(tmp, spacing, fontMode < 8);
			if (!multiLine && lineWidth[i] > width) {				
				tmp = screen.clipText(tmp, 0, spacing, fontMode, width - tmpX) + "...";
			}
			
			// Centering example: a 60-pixel line in a 100-pixel area gets x + 20.
			if ((alignment & ALIGN_CENTER) == ALIGN_CENTER || (alignment == ALIGN_JUSTIFY)) {
				lineX[i] = x + ((width - screen.measureText(tmp, spacing, fontMode < 8)) >> 1);
			} else if (alignment == ALIGN_RIGHT) {
				lineX[i] = x + width - screen.measureText(tmp, spacing, fontMode < 8);
			} else {
				lineX[i] = x; // is positioned left to begin with.
			}
		}
		
		if (multiLine) {
			fontHeight = (fontMode < 8) ? screen.charCellHeightAlt : screen.charCellHeight;		
			lineHeight = fontHeight + lineGap;
			firstLine = 0;
			
			// Two font heights are kept free for the arrow markers; e.g. height 100, fontHeight 10
			// and lineGap 10 give (100 - 20) / 20 = 4 lines.
			visibleLines = (height - (fontHeight << 1));
			visibleLines = visibleLines / lineHeight;
			visibleLines =  visibleLines >= lines.length ? lines.length : visibleLines;
			
			scrollStep = 2;

			// if only one line would be hidden, show all lines
			if (visibleLines + 1 == lines.length) {
				visibleLines = lines.length;
			}

			startY = (y + (lineGap >> 1));
			if (alignment != ALIGN_JUSTIFY) {
				// Centers the window vertically: in the example above with 5 lines, startY is y +
				// 5 + (100 - 100) / 2 = y + 5.
				startY += ((height - (visibleLines * lineHeight)) >> 1);
			}
		}
		updating = false;
	}

	public void update() {
		
		if (updating) return;
		if (!multiLine) {
			
			if (lineWidth[0] > width) {
				
				// The first 13 calls only count, so the text rests before moving; after a bounce
				// the count restarts and the pause repeats.
				if (tickCount++ > 12) {
					// Bounce example: lineWidth 150, width 100 and ellipsis 8 give a limit of -42,
					// so the step reverses once offset reaches -44 and again once it passes 0.
					offset -= step;
					if (wrap) {
						if (offset < (-lineWidth[0])) {
							// In wrap mode, once the whole text has left on the left it re-enters
							// from the right edge.
							offset = width;
						}
					} else if (step > 0 && (offset < (-(lineWidth[0] - width - ellipsis)))
							|| (step < 0 && (offset > 0))) {
						step = -step;
						tickCount = 0;
					}
				}
			}
		} else {
			switch(mode) {
			case SCROLL_LEADINTRO: {
				// Up or down moves toward the first line and left or right toward the last;
				// pixelOffset accumulates until one lineHeight has passed, then firstLine changes
				// by one.
				if (screen.upHeld || screen.downHeld) {
					pixelOffset -= scrollStep;
					if (pixelOffset < -lineHeight || firstLine == 0) {
						pixelOffset = 0;
						firstLine--;
					}
					if (firstLine < 0) {
						firstLine = 0;				
					}
				} else if (screen.leftHeld || screen.rightHeld) {
					pixelOffset += scrollStep;
					if (pixelOffset > lineHeight || firstLine + visibleLines == lines.length) {
						pixelOffset = 0;
						firstLine++;
					}			
					if (firstLine + visibleLines >= lines.length) {
						firstLine = lines.length - visibleLines;					
					}
					firstLine = (firstLine < 0 ? 0 : firstLine);
				}
				break;
			}
			case SCROLL_NOLEADIN: {
				// tickCount alternates 0 and 1, so the text moves on every second call; a value of
				// -12 delays the next move by 13 more calls.
				if (tickCount++ > 0) {
					tickCount = 0;
					if (forward) {
						pixelOffset += scrollStep;
						if (pixelOffset > lineHeight || firstLine + visibleLines == lines.length) {
							pixelOffset = 0;
							firstLine++;
						}			
						if (firstLine + visibleLines > lines.length) {
							firstLine = lines.length - visibleLines;
							forward = false;
							// pause for 12 ticks before scrolling back.
							tickCount = -12;					
						}
						firstLine = (firstLine < 0 ? 0 : firstLine);
					} else {
						pixelOffset -= scrollStep;
						if (pixelOffset < -lineHeight || firstLine == 0) {
							pixelOffset = 0;
							firstLine--;
						}
						if (firstLine < 0) {
							firstLine = 0;
							forward = true;
							tickCount = -12;
						}										
					}
				}
				break;
			}
			case SCROLL_TOP: {				
				// The text scrolls forward until the last line is in place, then overflowLines
				// grows by one per further line step so the text leaves at the top.
				if (forward) {
					pixelOffset += scrollStep;
					if (pixelOffset > lineHeight) {
						pixelOffset = 0;
						firstLine++;
						tickCount++;
					}			
					if (firstLine + visibleLines >= lines.length) {
						firstLine = lines.length - visibleLines;
						if (pixelOffset == 0 && tickCount > (lines.length - visibleLines)) {
							overflowLines++;
						}
						// Once the whole window has scrolled out, switch to the reverse phase, in
						// which paint shifts lines down by overflowLines * lineHeight.
						if (overflowLines >= visibleLines) {
							firstLine = -overflowLines;
							forward = false;
							tickCount = visibleLines + 1;
						}
					}
					firstLine = (firstLine < 0 ? 0 : firstLine);
				} else {
					pixelOffset += scrollStep;
					if (pixelOffset > lineHeight) {
						pixelOffset = 0;
						overflowLines--;
						firstLine++;
					}
					if (overflowLines < 0) {
						overflowLines = 0;
						forward = true;
					}
				}
				break;
			}
			}
		}
	}

	public void paint(Graphics g) {
		if (updating) return;
		String tmp = "";
		int strOfs = 0;
		if (!multiLine) {
			tmp = lines[0];
			if (lineWidth[0] > width) {
				// When offset is positive the text starts that many pixels in, so the space left
				// for it shrinks by the same amount.
				int tmpClip = (offset > 0 ? (width - offset - ellipsis) : width - ellipsis);
				strOfs = screen.getClipOffset(lines[0], offset, spacing, fontMode, tmpClip);
				tmp = screen.clipText(lines[0], offset, spacing, fontMode, tmpClip);
			}
			screen.drawText(g, tmp, lineX[0] + strOfs, y, spacing, fontMode, ALIGN_NONE, 0);
		} else {
			switch(mode) {				
				case SCROLL_LEADINTRO: {					
					// pointers ({}) to show more text
					if (firstLine > 0) {
						// (frameCounter & 7) > 3 holds for 4 of every 8 frames, so the markers
						// blink.
						if ((screen.frameCounter & 7) > 3) {
							screen.drawText(g, "{", x + ((width - screen.measureText("{", spacing, fontMode <= 4)) >> 1), (startY - fontHeight), 0, fontMode, 0, 0);
						}
					}
					if (firstLine + visibleLines < lines.length) {
						if ((screen.frameCounter & 7) > 3) {
							screen.drawText(g, "}", x + ((width - screen.measureText("{", spacing, fontMode <= 4)) >> 1), startY + (visibleLines * lineHeight) - lineGap, 0, fontMode, 0, 0);
						}
					}
				}
				// SCROLL_LEADINTRO has no break and falls into this case, so it draws the lines
				// after its markers.
				case SCROLL_NOLEADIN: {
					// A positive pixelOffset skips the top line and a negative one skips the
					// bottom line, so a line half out of the window is not drawn.
					int start = (pixelOffset > 0 ? 1 : 0);
					int max = (pixelOffset < 0 ? visibleLines -1 : visibleLines);
		    		for (int i = start; i < max; i++) {
		    			screen.drawText(g, lines[firstLine + i], lineX[firstLine + i], i * (lineHeight) + startY - pixelOffset,
		    					spacing, fontMode, 0, 0);
		    		}					
	    			break;
				}
				case SCROLL_TOP: {
						// Skipping overflowLines lines leaves fewer lines to draw as the text
						// scrolls out at the end.
						for (int i = 0; i < visibleLines - overflowLines; i++) {
							screen.drawText(g, lines[firstLine + overflowLines + i], lineX[firstLine + overflowLines + i], startY + i * lineHeight - pixelOffset + (!forward ? overflowLines * lineHeight : 0) + fontHeight,
									spacing, fontMode, 0, 0);
						}
					break;
				}
			}
		}
	}
}
