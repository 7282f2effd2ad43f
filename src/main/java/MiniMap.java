/*
 * Loads the binary street map from the /city.map resource in the constructor and holds it for
 * MapCanvas, along with the menu commands. The stream gives the street count, then each street's
 * segment count, name length and name bytes, then a segment count for each of the 8x8 cells, then
 * the level count and, per level, its segments with street index, point count and point pairs.
 * Each segment is placed in its street and in every cell its bounding box touches, level by level.
 * startApp then hands control to a new MapCanvas.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public class MiniMap extends MIDlet {
	static final Command QUIT_CMD = new Command(Locale.QUIT, Command.BACK, 2);
	static final Command BACK_CMD = new Command(Locale.BACK, Command.BACK, 2);
	static final Command SEARCH_CMD = new Command(Locale.SEARCH, Command.SCREEN, 1);
	static final Command ZOOM_IN_CMD = new Command(Locale.ZOOM_IN, Command.SCREEN, 2);
	static final Command ZOOM_OUT_CMD = new Command(Locale.ZOOM_OUT, Command.SCREEN, 2);
	static final Command RESET_CMD = new Command(Locale.RESET, Command.SCREEN, 2);
	static final Command HELP_CMD = new Command(Locale.HELP, Command.SCREEN, 3);

	static final String MAP_FILE = "/city.map";
	/**
	 * 8x8 grid; each cell spans 8192 map units.
	 */
	static final int CELL_BITS = 3; 
	static final int N_CELLS = 1<<CELL_BITS;

	int nLevels;
	int[] nLevelSegments;
	Street[] streets;
	Segment[][][] cells;

	// Binary search for the first street whose name is not less than the given one
	int findStreet(String name) { 
		// Requires streets sorted by name; returns streets.length when every name is smaller, so a
		// prefix search starts at r.
		int l = 0, r = streets.length;
		while (l < r) { 
			int m = (l+r) >>> 1;
			if (name.compareTo(streets[m].name) > 0) { 
				l = m+1;
			} else { 
				r = m;
			}
		}
		return r;
	}
		
	public MiniMap() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(MAP_FILE));
		short nStreets = in.readShort();
		streets = new Street[nStreets];
		for (int i = 0; i < nStreets; i++) { 
			int nSegs = in.readByte();
			int nameLen = in.readByte();
			Street street = new Street();
			street.segments = new Segment[nSegs];			
			byte[] nameBuf = new byte[nameLen];
			for (int j = 0; j < nameLen; j++) {
				nameBuf[j] = in.readByte();
			}
			street.name = Locale.decodeString(nameBuf);
			streets[i] = street;
		}
		cells = new Segment[N_CELLS][N_CELLS][];
		for (int i = 0; i < N_CELLS; i++) {
			for (int j = 0; j < N_CELLS; j++) {
				// Cell arrays are sized from the stream before any segment is read;
				// cellSegmentCount then tracks the next free slot.
				cells[i][j] = new Segment[in.readShort()];
			}
		}
		nLevels = in.readByte();
		nLevelSegments = new int[nLevels];
		int[][] cellSegmentCount = new int[N_CELLS][N_CELLS];
		short[] segmentsPerStreet = new short[nStreets];
		for (int l = 0; l < nLevels; l++) {
			short nSegments = in.readShort();
			nLevelSegments[l] = nSegments;
			for (int i = 0; i < nSegments; i++) {
				Segment segment = new Segment();
				segment.streetIndex = in.readShort();
				// Each street's segments fill in stream order, so they stay sorted by level.
				streets[segment.streetIndex].segments[segmentsPerStreet[segment.streetIndex]++] = segment;
				segment.level = (byte)l;
				int nSegmentPoints = in.readByte() & 0xFF;
				segment.x = new short[nSegmentPoints];
				segment.y = new short[nSegmentPoints];
				int xMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE;
				int yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;
				for (int j = 0; j < nSegmentPoints; j++) {
					// Points are read unsigned, 0 to 65535, stored as short and masked back with
					// 0xFFFF wherever they are used.
					int xi = in.readShort() & 0xFFFF;
					int yi = in.readShort() & 0xFFFF;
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
					segment.x[j] = (short)xi;
					segment.y[j] = (short)yi;
				}
				// Register the segment in every cell its bounding box touches
				int xCellMin = xMin >>> (MapCanvas.MAX_COORD_BITS - CELL_BITS);
				// For example, xMin 10000 gives cell 10000 >>> 13 = 1.
				int xCellMax = xMax >>> (MapCanvas.MAX_COORD_BITS - CELL_BITS);
				int yCellMin = yMin >>> (MapCanvas.MAX_COORD_BITS - CELL_BITS);
				int yCellMax = yMax >>> (MapCanvas.MAX_COORD_BITS - CELL_BITS);
				for (int x = xCellMin; x <= xCellMax; x++) {
					for (int y = yCellMin; y <= yCellMax; y++) {
						cells[x][y][cellSegmentCount[x][y]++] = segment;
					}
				}
			}
		}
		in.close();
	}

	protected void destroyApp(boolean cond) { }
	protected void pauseApp() { }
	protected void startApp() {
		new MapCanvas(this);
  	}

	public void quit() { 
		destroyApp(true);
		notifyDestroyed();
	}
}
