/*
 * Tests the MiniMap MIDlet by starting it in a headless MicroEmulator before each test, then
 * driving its canvas with key presses and menu commands and checking the view fields (x, y, size,
 * scale, level) and the screens that follow. Drawing is checked by painting the canvas into an
 * offscreen image and counting pixels of one colour. Screen changes are read only after an empty
 * job has passed through the phone's event queue, so earlier setCurrent calls have taken effect.
 * Many expected values, such as street names, counts and coordinates, come from the shipped map
 * data.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
  The map's jobs, each run in MicroEmulator in-process on the shipped city.map
 */
public class MiniMapTest {
	MiniMap main;
	MapCanvas canvas;

	@Before
	public void start() throws Exception {
		// The system class loader option loads MiniMap from the same class path as the test, which
		// lets the casts to MiniMap and MapCanvas below succeed.
		Headless.main(new String[] {"--appclassloader", "system", "MiniMap"});
		main = (MiniMap)MIDletBridge.getCurrentMIDlet();
		// The first screen after startup must be the map canvas; shown() waits for startup work
		// queued on the event thread.
		canvas = (MapCanvas)shown();
	}

	// The phone shows screens and paints on its event thread: this runs work there after what is queued
	void onPhone(Runnable work) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(main).callSerially(() -> { work.run(); done.countDown(); });
		// The five-second limit turns a blocked event thread into a test failure instead of a
		// hang.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	Displayable shown() throws InterruptedException {
		// The empty job is a barrier: callSerially runs it after pending events, so getCurrent
		// reflects every screen switch requested before.
		onPhone(() -> {});
		return Display.getDisplay(main).getCurrent();
	}

	// Paints the canvas into an image and counts the pixels of the given colour
	int count(int color) throws InterruptedException {
		Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		// Painting on the event thread keeps it from overlapping the MIDlet's own repaints.
		onPhone(() -> canvas.paint(image.getGraphics()));
		int[] rgb = new int[canvas.screenWidth*canvas.screenHeight];
		image.getRGB(rgb, 0, canvas.screenWidth, 0, 0, canvas.screenWidth, canvas.screenHeight);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// getRGB returns ARGB, so the alpha byte is masked off before comparing with the
			// 24-bit colour constants.
			if ((rgb[i] & 0xFFFFFF) == color) {
				n++;
			}
		}
		return n;
	}

	StreetList search(String prefix) throws InterruptedException {
		// Key 5 opens the search box from the map.
		canvas.keyPressed(Canvas.KEY_NUM5);
		SearchBox box = (SearchBox)shown();
		box.setString(prefix);
		// Calling commandAction directly stands in for the user picking Search from the box's
		// menu.
		box.commandAction(MiniMap.SEARCH_CMD, box);
		return (StreetList)shown();
	}

	void choose(StreetList list, int row) throws InterruptedException {
		// Selecting the row and then sending SELECT_COMMAND matches what an implicit List does
		// when the user presses select.
		list.setSelectedIndex(row, true);
		list.commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * The overview is level 0 with the view's corner at the origin, covering the whole coordinate
	 * range at the starting scale.
	 */
	void assertOverview() {
		assertEquals(0, canvas.level);
		assertEquals(0, canvas.x);
		assertEquals(0, canvas.y);
		assertEquals(MapCanvas.MAX_COORD, canvas.size);
		assertEquals(canvas.initScale, canvas.scale);
	}

	@Test
	public void startShowsOverview() throws Exception {
		assertEquals(13, main.streets.length);
		assertEquals("вокзальная", main.streets[0].name);
		assertEquals(3, main.nLevels);
		assertOverview();
	}

	@Test
	public void paintDrawsRoadsMetroSelectionAndNames() throws Exception {
		assertTrue(count(MapCanvas.ROAD_COLOR) > 100);
		assertTrue(count(MapCanvas.METRO_COLOR) >= 2);
		assertEquals(0, count(MapCanvas.SELECTION_COLOR));
		assertEquals(0, count(MapCanvas.NAME_COLOR));
		// Names are not drawn at the overview; one zoom-in with the star key makes them appear.
		canvas.selectedStreetIndex = main.findStreet("ленинский проспект");
		assertTrue(count(MapCanvas.SELECTION_COLOR) > 50);
		canvas.keyPressed(Canvas.KEY_STAR);
		assertTrue(count(MapCanvas.NAME_COLOR) > 20);
	}

	@Test
	public void keysPanByAQuarterOfTheView() throws Exception {
		// Zooming in first makes the view smaller than the map, so there is room to pan in every
		// direction.
		canvas.keyPressed(Canvas.KEY_STAR);
		int step = canvas.size >> 2;
		int[][] moves = {
			{Canvas.KEY_NUM1, -1, -1}, {Canvas.KEY_NUM2, 0, -1}, {Canvas.KEY_NUM3, 1, -1},
			{Canvas.KEY_NUM4, -1, 0}, {Canvas.KEY_NUM6, 1, 0},
			{Canvas.KEY_NUM7, -1, 1}, {Canvas.KEY_NUM8, 0, 1}, {Canvas.KEY_NUM9, 1, 1},
			{canvas.getKeyCode(Canvas.UP), 0, -1}, {canvas.getKeyCode(Canvas.DOWN), 0, 1},
			{canvas.getKeyCode(Canvas.LEFT), -1, 0}, {canvas.getKeyCode(Canvas.RIGHT), 1, 0}};
		for (int i = 0; i < moves.length; i++) {
			// Each key is measured from the same start, far enough from the edges that no clamp
			// applies.
			canvas.x = canvas.y = 20000;
			canvas.keyPressed(moves[i][0]);
			assertEquals("key " + moves[i][0], 20000 + moves[i][1]*step, canvas.x);
			assertEquals("key " + moves[i][0], 20000 + moves[i][2]*step, canvas.y);
		}
	}

	@Test
	public void panningStopsAtTheMapEdges() throws Exception {
		// At the overview the view already spans the whole map, so a pan is clamped and x and y
		// stay 0.
		canvas.keyPressed(Canvas.KEY_NUM3);
		assertEquals(0, canvas.x);
		assertEquals(0, canvas.y);
		canvas.keyPressed(Canvas.KEY_STAR);
		// Five quarter-view steps are more than the room left after one zoom-in, so the right and
		// bottom clamp is reached.
		for (int i = 0; i < 5; i++) {
			canvas.keyPressed(Canvas.KEY_NUM9);
		}
		assertEquals(MapCanvas.MAX_COORD - canvas.size, canvas.x);
		assertEquals(MapCanvas.MAX_COORD - canvas.size, canvas.y);
		for (int i = 0; i < 5; i++) {
			canvas.keyPressed(Canvas.KEY_NUM1);
		}
		assertEquals(0, canvas.x);
		assertEquals(0, canvas.y);
	}

	@Test
	public void zoomDoublesAndHalvesAroundTheCentre() throws Exception {
		int init = canvas.initScale;
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(2*init, canvas.scale);
		assertEquals(1, canvas.level);
		// The delta of 2 allows for integer rounding of size/2 and of the recentring.
		assertEquals(MapCanvas.MAX_COORD/2, canvas.x + canvas.size/2, 2);
		canvas.commandAction(MiniMap.ZOOM_IN_CMD, canvas);
		assertEquals(4*init, canvas.scale);
		assertEquals(2, canvas.level);
		assertEquals(MapCanvas.MAX_COORD/2, canvas.x + canvas.size/2, 2);
		canvas.keyPressed(Canvas.KEY_POUND);
		assertEquals(2*init, canvas.scale);
		assertEquals(1, canvas.level);
		canvas.commandAction(MiniMap.ZOOM_OUT_CMD, canvas);
		assertOverview();
		for (int i = 0; i < 12; i++) {
			canvas.keyPressed(Canvas.KEY_STAR);
		}
		// The cap keeps a 16-bit coordinate difference times scale within an int.
		assertTrue(canvas.scale < 32768 && canvas.scale >= 16384);
	}

	@Test
	public void levelThresholdsFollowTheSegmentCounts() throws Exception {
		int init = canvas.initScale;
		// 500 segments up to level 1 give n = 5; 2000 up to level 2 give n = 10.
		main.nLevelSegments = new int[] {100, 400, 1500};
		// minLevelScale is computed when the canvas is built, so nLevelSegments must be replaced
		// before construction.
		MapCanvas other = new MapCanvas(main);
		assertEquals(5*init, other.minLevelScale[1]);
		assertEquals(10*init, other.minLevelScale[2]);
		// A scale equal to a threshold does not reach that level: 5*init gives level 0 and 10*init
		// gives level 1, so level k needs a scale strictly above minLevelScale[k].
		other.scale = 5*init;
		other.setLevel();
		assertEquals(0, other.level);
		other.scale = 10*init;
		other.setLevel();
		assertEquals(1, other.level);
	}

	@Test
	public void zeroAndResetReturnToTheOverview() throws Exception {
		// Reads the commands the emulator attached to the current screen, to prove Reset is
		// offered in the menu.
		Vector commands = MIDletBridge.getMIDletAccess(main).getDisplayAccess().getCurrentUI().getCommandsUI();
		boolean listed = false;
		for (int i = 0; i < commands.size(); i++) {
			listed |= ((CommandUI)commands.elementAt(i)).getCommand() == MiniMap.RESET_CMD;
		}
		assertTrue("Reset is in the menu", listed);
		// Key 0 in the first pass and the Reset command in the second must each undo a zoom and a
		// pan.
		for (int pass = 0; pass < 2; pass++) {
			canvas.keyPressed(Canvas.KEY_STAR);
			canvas.keyPressed(Canvas.KEY_NUM9);
			if (pass == 0) {
				canvas.keyPressed(Canvas.KEY_NUM0);
			} else {
				canvas.commandAction(MiniMap.RESET_CMD, canvas);
			}
			assertOverview();
		}
	}

	@Test
	public void searchListsTheStreetsWithThePrefix() throws Exception {
		// The prefix is matched whatever its case.
		StreetList list = search("Лес");
		assertEquals(2, list.size());
		assertEquals("лесная", list.getString(0));
		assertEquals("лесной переулок", list.getString(1));
		// Back from the result list returns to the map; Search then reopens the box, and Back from
		// the box returns to the map too.
		list.commandAction(MiniMap.BACK_CMD, list);
		canvas.commandAction(MiniMap.SEARCH_CMD, canvas);
		SearchBox box = (SearchBox)shown();
		box.commandAction(MiniMap.BACK_CMD, box);
		assertSame(canvas, shown());
	}

	@Test
	public void searchWithoutMatchListsNeighbours() throws Exception {
		StreetList list = search("ж");
		// With no street starting with "ж", the list is filled with MAX_ALTERNATIVES names
		// starting at "кольцевая", while "я" yields an empty list.
		assertEquals(SearchBox.MAX_ALTERNATIVES, list.size());
		assertEquals("кольцевая", list.getString(0));
		assertEquals(0, search("я").size());
	}

	@Test
	public void choosingAStreetCentresAndHighlightsIt() throws Exception {
		// Row 1 of the "садов" results is the lane.
		choose(search("садов"), 1);
		assertSame(canvas, shown());
		Street street = main.streets[canvas.selectedStreetIndex];
		assertEquals("садовый переулок", street.name);
		// The street runs along x = 16000 from y = 36000 to 60000, and its segments are level 2.
		assertEquals(2, canvas.level);
		// The view centre lands on the street's midpoint: x 16000, y (36000 + 60000) / 2 = 48000.
		assertEquals(16000, canvas.x + canvas.size/2, 1);
		assertEquals(48000, canvas.y + canvas.size/2, 1);
		assertTrue(count(MapCanvas.SELECTION_COLOR) > 100);
		// Leaving a new search with Back clears the selection, so nothing is drawn in the
		// selection colour.
		StreetList list = search("садовый");
		list.commandAction(MiniMap.BACK_CMD, list);
		assertSame(canvas, shown());
		assertEquals(-1, canvas.selectedStreetIndex);
		assertEquals(0, count(MapCanvas.SELECTION_COLOR));
	}

	@Test
	public void choosingAMetroStationShowsItAtTheDeepestZoom() throws Exception {
		// A station is a single-point segment and is shown at the deepest zoom, so a further star
		// press leaves the scale unchanged.
		choose(search("метро ц"), 0);
		int scale = canvas.scale;
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(scale, canvas.scale);
		assertTrue(scale < 32768);
		Segment station = main.streets[canvas.selectedStreetIndex].segments[0];
		// Masking with 0xFFFF reads the short coordinate as unsigned.
		assertEquals(canvas.x + canvas.size/2, station.x[0] & 0xFFFF, 1);
		assertEquals(canvas.y + canvas.size/2, station.y[0] & 0xFFFF, 1);
		assertTrue(count(MapCanvas.METRO_COLOR) > 10);
		assertTrue(count(MapCanvas.ROAD_COLOR) > 100);
	}

	@Test
	public void helpShowsTheKeysOverTheMap() throws Exception {
		canvas.commandAction(MiniMap.HELP_CMD, canvas);
		Alert alert = (Alert)shown();
		assertEquals(Locale.HELP_TEXT, alert.getString());
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		canvas.commandAction(MiniMap.QUIT_CMD, canvas);
		// After Quit, the bridge no longer reports this MIDlet as the current one.
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}
}
