/*
 * Draws the street map held by MiniMap on a canvas and moves or zooms the view in response to keys
 * and menu commands. The view is the map window starting at x, y and size units wide, and scale
 * says how many pixels the full 65536-unit span covers; level, derived from scale, hides segments
 * of higher levels. Each paint visits the 8x8 cells the view covers and draws roads, then, above
 * level 0, a second pass writes names along the longest visible run the first pass recorded. A
 * per-pass marker shared with the segments makes a segment listed in several cells draw only once
 * per pass.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapCanvas extends Canvas implements CommandListener {
	MiniMap main;
	int screenWidth, screenHeight;
	/**
	 * Map coordinates (0 to 65535) of the top-left corner of the view.
	 */
	int x, y;
	/**
	 * Width of the view in map units; halves on each zoom in.
	 */
	int size;
	/**
	 * Pixels covered by the full map span: screen = (coord - x)*scale >> 16.
	 */
	int scale;
	/**
	 * Scale at which the whole map fits the shorter screen side.
	 */
	int initScale;
	int level;
	/**
	 * Pass counter compared with Segment.marker; each paint pass advances it so a segment listed
	 * in several cells is handled once per pass.
	 */
	short marker;
	/**
	 * Street drawn in SELECTION_COLOR, or -1 for none.
	 */
	int selectedStreetIndex;
	/**
	 * Scale threshold for each level; entry 0 stays 0.
	 */
	int[] minLevelScale;
	Font font;
	int fontWidth, fontHeight;

	static final int MAX_COORD_BITS = 16;
	static final int MAX_COORD = (1<<MAX_COORD_BITS)-1;
	/**
	 * Target segment count per screen, used to space the level thresholds.
	 */
	static final int STREETS_PER_SCREEN = 20;
	static final int BACKGROUND_COLOR = 0xD7D9C1;
	static final int SELECTION_COLOR = 0xFF00FF;
	static final int METRO_COLOR = 0xFF0000;
	static final int NAME_COLOR = 0x000000;
	static final int ROAD_COLOR = 0xFFFFFF;

	MapCanvas(MiniMap main) {
		this.main = main;
		screenWidth = getWidth();
		screenHeight = getHeight();
		initScale = (screenWidth < screenHeight) ? screenWidth : screenHeight;
		minLevelScale = new int[main.nLevels];
		// Level l gets the threshold n*initScale, where n is the smallest value with n*n >=
		// nTotalSegments/20; for example, 500 gives n = 5. n never decreases, so thresholds rise
		// with level.
		int nTotalSegments = main.nLevelSegments[0];
		for (int l = 1, n = 1; l < minLevelScale.length; l++) { 
			nTotalSegments += main.nLevelSegments[l];
			for (; n*n < nTotalSegments / STREETS_PER_SCREEN; n++);
			minLevelScale[l] = n*initScale;
		}
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontWidth = font.charWidth('w');
		// Two thirds of the font height serves as the step between letters of a vertical name and
		// as the baseline shift.
		fontHeight = font.getHeight()*2/3;
		reset();
		setCommandListener(this);
		addCommand(MiniMap.SEARCH_CMD);
		addCommand(MiniMap.ZOOM_IN_CMD);
		addCommand(MiniMap.ZOOM_OUT_CMD);
		addCommand(MiniMap.RESET_CMD);
		addCommand(MiniMap.HELP_CMD);
		addCommand(MiniMap.QUIT_CMD);
		Display.getDisplay(main).setCurrent(this);
	}
		
  	protected void paint(Graphics g) {
		g.setColor(BACKGROUND_COLOR);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		marker += 1;
		// A cell index is the top CELL_BITS bits of a coordinate (coord >>> 13). At reset with a
		// 240-pixel side, (240 << 16)/240 is 65536, capped to 65535, so cells 0 to 7 are visited.
		int minCellX = x >>> (MAX_COORD_BITS - MiniMap.CELL_BITS);
		int maxCellX = Math.min(MAX_COORD, x + ((screenWidth << MAX_COORD_BITS)/scale)) >>> (MAX_COORD_BITS - MiniMap.CELL_BITS);
		int minCellY = y >>> (MAX_COORD_BITS - MiniMap.CELL_BITS);
		int maxCellY = Math.min(MAX_COORD, y + ((screenHeight << MAX_COORD_BITS)/scale)) >>> (MAX_COORD_BITS - MiniMap.CELL_BITS);
		for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
			for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
				drawCell(cellX, cellY, g, false);
			}
		}
		// The second bump leaves the road pass at marker-1, which drawCell uses to find segments
		// that already have a measured run.
		if (level != 0) {
			marker += 1;
			for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
				for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
					drawCell(cellX, cellY, g, true);
				}
			}
		}
	}

	void drawCell(int cellX, int cellY, Graphics g, boolean isName) {
		Segment[] cell = main.cells[cellX][cellY];
	  segmentIterator:
		for (int i = 0; i < cell.length; i++) {
			Segment segment = cell[i];
			// Cell arrays are filled level by level, so the first segment above the current level
			// ends the cell.
			if (segment.level > level) { 
				break;
			}
			if (segment.marker != marker) {
				segment.marker = marker;
				Street street = main.streets[segment.streetIndex];
				String name = street.name;
				int len = name.length();
				int firstPoint = 0;

				if (isName) { 	
					// Long enough when the run exceeds half the name width; with fontWidth 6 and a
					// 10-letter name that means more than 30 pixels.
					if (segment.maxLength > fontWidth*len >> 1) { 
						// Only the sibling with the longest run from the road pass gets the name;
						// the others are stamped with the current marker so they are skipped later
						// in this pass.
						for (int j = 0; j < street.segments.length; j++) {
							if (street.segments[j].marker == marker - 1 
								&& street.segments[j].maxLength > segment.maxLength)
							{
								continue segmentIterator;
							} else {
								street.segments[j].marker = marker;
							}
						}
						// Start of the longest run, stored as a byte and read back as 0 to 255.
						firstPoint = segment.firstPoint & 0xFF;
					} else { 
						// Lines without room get no name; single-point segments go on to the point
						// drawing below.
						if (segment.x.length != 1) { 
							continue;
						}
					}
				}
				int tx = 0;
				short[] x = segment.x;
				short[] y = segment.y;
				// For coordinate 32768 with x 0 and scale 240 this gives 120 pixels.
				int x2 = ((x[firstPoint] & 0xFFFF) - this.x)*scale >> MAX_COORD_BITS;
				int y2 = ((y[firstPoint] & 0xFFFF) - this.y)*scale >> MAX_COORD_BITS;
				int runLength = 0;
				int maxLength = 0;
				int bestFirstPoint = 0;
				
				// Single-point segments draw as a red dot at level 0; in the name pass they get a
				// letter or the whole name, depending on whether another segment of the street was
				// handled in this pass and whether the view is at the top level.
				if (x.length == 1) { 
					g.setColor(METRO_COLOR);
					if (x2 >= 0 && x2 < screenWidth && y2 >= 0 && y2 < screenHeight) {
						if (level == 0) {
							g.drawLine(x2, y2, x2, y2);
						} else if (isName) { 
							int j = street.segments.length;
							while(--j >= 0 && (street.segments[j] == segment || street.segments[j].marker != marker));	
							if (level == main.nLevels-1) { 
								if (j < 0) {
									g.drawString(name, x2, y2, Graphics.BASELINE|Graphics.LEFT);
								} else { 
									g.drawChar(name.charAt(0), x2, y2, Graphics.BASELINE|Graphics.LEFT);
								}							
							} else { 
								if (j < 0) {
									g.drawChar(name.charAt(0), x2, y2, Graphics.BASELINE|Graphics.LEFT);
								}
							}
						}
					}
				} else { 
					g.setColor((isName) ? 
						NAME_COLOR 
						: ((segment.streetIndex==selectedStreetIndex) ? SELECTION_COLOR : ROAD_COLOR));
					// Screen position of the next letter along the line; -1 until the first letter
					// is placed.
					int xLast = -1;
					int yLast = -1;
					// Map to screen: (coord - this.x)*scale >> MAX_COORD_BITS.
					for (int j = firstPoint+1; j < x.length; j++) { 
						int x1 = x2;
						int y1 = y2;
						x2 = ((x[j] & 0xFFFF) - this.x)*scale >> MAX_COORD_BITS;
						y2 = ((y[j] & 0xFFFF) - this.y)*scale >> MAX_COORD_BITS;
						// At level 0 lines are drawn one pixel wide, without clipping or run
						// tracking.
						if (level == 0) { 
							g.drawLine(x1, y1, x2, y2);
							continue;
						}
						// Clip the line to the screen; a clipped start begins a new visible run
						if (x1 < 0) { 
							runLength = 0;
							firstPoint = j-1;
							if (x2 < 0) { 
								continue;
							} else { 
								// Interpolates y at the left edge: from (-10,0) to (30,40), y1
								// becomes 0 + 40*10/40 = 10 and x1 becomes 0. The divisor is
								// non-zero since x1 < 0 <= x2.
								y1 += (y2 - y1)*-x1 / (x2 - x1);
								x1 = 0;
							}
						} else if (x1 > screenWidth) { 
							runLength = 0;
							firstPoint = j-1;
							if (x2 > screenWidth) { 
								continue;
							} else { 
								y1 += (y2 - y1)*(screenWidth - x1) / (x2 - x1);
								x1 = screenWidth;
							}
						} 
						// Clips only the end point; the run continues because the start was
						// visible.
						if (x2 < 0) { 
							y2 += (y1 - y2)*-x2 / (x1 - x2);
							x2 = 0;
						} else if (x2 > screenWidth) { 
							y2 += (y1 - y2)*(screenWidth - x2) / (x1 - x2);
							x2 = screenWidth;
						}
						if (y1 < 0) { 
							runLength = 0;
							firstPoint = j-1;
							if (y2 < 0) { 
								continue;
							} else { 
								x1 += (x2 - x1)*-y1 / (y2 - y1);
								y1 = 0;
							}
						} else if (y1 > screenHeight) { 
							runLength = 0;
							firstPoint = j-1;
							if (y2 > screenHeight) { 
								continue;
							} else { 
								x1 += (x2 - x1)*(screenHeight - y1) / (y2 - y1);
								y1 = screenHeight;
							}
						} 
						if (y2 < 0) { 
							x2 += (x1 - x2)*-y2 / (y1 - y2);
							y2 = 0;
						} else if (y2 > screenHeight) { 
							x2 += (x1 - x2)*(screenHeight - y2) / (y1 - y2);
							y2 = screenHeight;
						}
						if (!isName) { 
							g.drawLine(x1, y1, x2, y2);
						}
						// Lower-level segments draw thicker: a level-0 street seen at level 2 gets
						// three offset pairs, seven lines in all.
						int thickness = level - segment.level + 1;
						int dx = 0, dy = 0;						
						// Mostly horizontal lines are thickened vertically and measured by their x
						// extent; mostly vertical ones the other way round.
						if (Math.abs(x2-x1) >= Math.abs(y2-y1)) { 
							if (!isName) { 
								do { 
									g.drawLine(x1, y1 - ++dy, x2, y2 - dy);
									g.drawLine(x1, y1 + dy, x2, y2 + dy);
								} while(--thickness != 0);
								// runLength sums the visible extent since the last clipped start;
								// the best run and its first point feed the name pass.
								runLength += Math.abs(x2-x1);
								if (runLength > maxLength) { 
									maxLength = runLength;
									bestFirstPoint = firstPoint;
								}
							} else { 
								if (x1 != x2) { 
									int dir = (x1 < x2) ? fontWidth : -fontWidth;
									// Drawing right to left: reverse the name so it reads correctly
									if (dir < 0 && tx == 0) { 
										// Only the letters that fit in the run are kept: a
										// 30-pixel run with 6-pixel letters keeps the first five,
										// reversed.
										int slen = segment.maxLength/fontWidth;
										if (slen > len) { 
											slen = len;
										}
										char[] buf = new char[slen];
										for (int k = 0; k < slen; k++) { 
											buf[slen-k-1] = name.charAt(k);
										}
										name = new String(buf);
										len = slen;
									}
									// (a ^ b) >= 0 means xLast lies on the same side of both ends,
									// outside this piece of line, so placement restarts half a
									// letter in from x1.
									if (xLast < 0 || (xLast-x1 ^ xLast-x2) >= 0) { 
										xLast = x1 + (dir >> 1);
									}
									// Places letters while xLast stays strictly between x1 and x2,
									// taking y by linear interpolation.
									while(tx < len && (xLast-x1 ^ xLast-x2) < 0) { 
										g.drawChar(name.charAt(tx++), xLast, 
													y1 + (y2-y1)*(xLast-x1)/(x2-x1) + (fontHeight>>1), 
													Graphics.BOTTOM|Graphics.HCENTER);
										xLast += dir;
									}
								}
							}
						} else { 
							if (!isName) { 
								do { 
									g.drawLine(x1 - ++dx, y1, x2 - dx, y2);	
									g.drawLine(x1 + dx, y1, x2 + dx, y2);	
								} while(--thickness != 0);
								runLength += Math.abs(y2-y1);
								if (runLength > maxLength) { 
									maxLength = runLength;
									bestFirstPoint = firstPoint;
								}
							} else { 
								if (y1 != y2) { 
									// Vertical counterpart: letters step by fontHeight along y and
									// x is interpolated.
									int dir = (y1 < y2) ? fontHeight : -fontHeight;
									if (yLast < 0 || (yLast-y1 ^ yLast-y2) >= 0) { 
										yLast = y1 + (dir >> 1);
									}
									while(tx < len && (yLast-y1 ^ yLast-y2) < 0) { 
										g.drawChar(name.charAt(tx++), 
													x1 + (x2-x1)*(yLast-y1)/(y2-y1), 
													yLast + (fontHeight>>1), 
													Graphics.BOTTOM|Graphics.HCENTER);
										yLast += dir;
									}
								}
							}
						}
					}
					// Remember the longest visible run for placing the name on the next pass
					segment.maxLength = (short)maxLength;
					segment.firstPoint = (byte)bestFirstPoint;
				}				
			}
		}
	}
	
	/**
	 * Moves by a quarter of the view width; keys 1 to 9 pan as the help text lists, 5 opens
	 * search, * and # zoom, 0 resets. Other keys fall back to the game actions for the arrow keys.
	 */
	public void keyPressed(int keyCode) { 
		int step = size >> 2;
		switch (keyCode) { 
		case Canvas.KEY_NUM0:
			reset();
			break;
		case Canvas.KEY_NUM1:
			x -= step;
			y -= step;
			break;
		case Canvas.KEY_NUM2:
			y -= step;
			break;
		case Canvas.KEY_NUM3:
			x += step;
			y -= step;
			break;
		case Canvas.KEY_NUM4:
			x -= step;
			break;
		case Canvas.KEY_NUM5:
			new SearchBox(this);
			return;
		case Canvas.KEY_NUM6:
			x += step;
			break;
		case Canvas.KEY_NUM7:
			x -= step;
			y += step;
			break;
		case Canvas.KEY_NUM8:
			y += step;
			break;
		case Canvas.KEY_NUM9:
			x += step;
			y += step;
			break;
		case Canvas.KEY_POUND:
			decrease();
			break;
		case Canvas.KEY_STAR:
			increase();
			break;
		default: 
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				y -= step;
				checkCoordinates();
				repaint();
				return;
			case Canvas.DOWN:
				y += step;
				checkCoordinates();
				repaint();
				return;
			case Canvas.LEFT:
				x -= step;
				checkCoordinates();
				repaint();
				return;
			case Canvas.RIGHT:
				x += step;
				checkCoordinates();
				repaint();
				return;
			default:
				return;
			}
		}
		// Each key that changed the view clamps it before repainting.
		checkCoordinates();
		repaint();
	}

	public void commandAction(Command cmd, Displayable d) {
		if (cmd == MiniMap.QUIT_CMD) { 
			main.quit();
		} else if (cmd == MiniMap.ZOOM_IN_CMD) { 
			increase();
			checkCoordinates();
			repaint();
		} else if (cmd == MiniMap.ZOOM_OUT_CMD) { 
			decrease();
			checkCoordinates();
			repaint();
		} else if (cmd == MiniMap.RESET_CMD) { 
			reset();	
			repaint();
		} else if (cmd == MiniMap.SEARCH_CMD) { 
			new SearchBox(this);
		} else if (cmd == MiniMap.HELP_CMD) { 
			showHelp();
		} 			
	}

	void showHelp() { 
		Alert alert = new Alert(Locale.HELP, Locale.HELP_TEXT, null, AlertType.INFO);
		// The alert returns to this canvas when dismissed.
		Display.getDisplay(main).setCurrent(alert, this);
	}

	/**
	 * Keeps the window x..x+size inside 0..MAX_COORD on both axes.
	 */
	void checkCoordinates() { 
		if (x < 0) { 
			x = 0;
		} else if (x + size > MAX_COORD) { 
			x = MAX_COORD - size;
		}
		if (y < 0) { 
			y = 0;
		} else if (y + size > MAX_COORD) { 
			y = MAX_COORD - size;
		}
	}

	/**
	 * Shows the whole map at level 0 and clears the selection; callers repaint.
	 */
	void reset() { 
		scale = initScale;
		y = x = 0;
		size = MAX_COORD;
		level = 0;
		selectedStreetIndex = -1;
	}
	
	/**
	 * Zooms to a street's bounding box and centers on it; a negative index only clears the
	 * selection.
	 */
	void selectStreet(int index) { 
		selectedStreetIndex = index;
		if (index >= 0) { 
			Segment[] segments = main.streets[index].segments;
			int xMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE;
			int yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;
			byte segLevel = 0;
			for (int i = 0; i < segments.length; i++) { 
				Segment segment = segments[i];
				// Ends as the level of the street's last segment; the loader stores segments in
				// level order, so this is the highest level.
				segLevel = segment.level;
				for (int j = 0; j < segment.x.length; j++) { 
					int xi = segment.x[j] & 0xFFFF;
					int yi = segment.y[j] & 0xFFFF;
					if (xi < xMin) { 
						xMin = xi;
					}
					if (xi > xMax) { 
						xMax = xi;
					}
					if (yi < yMin) { 
						yMin = yi;
					}
					if (yi > yMax) { 
						yMax = yi;
					}
				}
			}
			int dx = xMax - xMin;
			int dy = yMax - yMin;
			// d is twice the larger extent, so the final view is between one and two times the
			// street's extent.
			int d = (dx > dy ? dx : dy) << 1;
			size = MAX_COORD;
			scale = initScale;
			// This stops with size between d/2 and d, or at the zoom cap of increase(), where a
			// one-point street stops. For an extent of 3000, d is 6000 and size becomes 4095.
			while(size > d && scale >>> (2*MAX_COORD_BITS+1 - (MAX_COORD_BITS + MiniMap.CELL_BITS)) == 0) { 
				size >>= 1;
				scale <<= 1;
			}
			setLevel();
			// Zooms further until the street's level is drawn, since drawCell stops at segments
			// above the current level.
			while(level < segLevel) { 
				size >>= 1;
				scale <<= 1;
				setLevel();
			}
			// Centers the view: with xMin 1000, dx 3000 and size 4095, x becomes 1000 + 1500 -
			// 2047 = 453.
			x = xMin + (dx >> 1) - (size >> 1);
			y = yMin + (dy >> 1) - (size >> 1);
			checkCoordinates();
		}
		repaint();
	}

	/**
	 * Level is the count of leading thresholds below scale: with thresholds 0, 240 and 480, a
	 * scale of 480 gives level 1.
	 */
	void setLevel() { 
		level = 0;
		for (int l = 1; l < minLevelScale.length; l++) { 
			if (minLevelScale[l] < scale) { 
				level += 1;
			} else { 
				break;
			}
		}		
	}

	void increase() { 
		// scale >>> 14 == 0 keeps scale below 16384, so after doubling, a 16-bit difference times
		// scale stays within int.
		if (scale >>> (2*MAX_COORD_BITS+1 - (MAX_COORD_BITS + MiniMap.CELL_BITS)) == 0) { 
			scale <<= 1;
			setLevel();
			size >>= 1;
			// Moving by half the new size keeps the center: from x 0 and size 65535, size becomes
			// 32767 and x becomes 16383.
			x += size >> 1;
			y += size >> 1;
		}
	}

	void decrease() { 
		scale >>= 1;
		// Once scale falls back to initScale or below, the full view is restored instead of
		// widening.
		if (scale <= initScale) { 
			reset();
		} else {			
			setLevel();
			// Widens around the center by shifting the corner half the old size before doubling
			// it.
			x -= size >> 1;
			y -= size >> 1;
			size <<= 1;
		}
	}
}
