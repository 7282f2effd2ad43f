/*
 * Reads a street-name prefix, finds where it falls in the main application's streets array, and
 * opens a StreetList over the matching run of names; Back returns to the map canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
  Query for street name
 */
public class SearchBox extends TextBox implements CommandListener {
	MapCanvas canvas;
	final static int MAX_ALTERNATIVES = 10;

	SearchBox(MapCanvas c) {
		super(Locale.SEARCH_PATTERN, "", 256,TextField.ANY);
		canvas = c;
		setCommandListener(this);
		addCommand(MiniMap.SEARCH_CMD);
		addCommand(MiniMap.BACK_CMD);
		Display.getDisplay(canvas.main).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == MiniMap.SEARCH_CMD) {
			// startsWith is case-sensitive, so the lowercased prefix only matches names whose
			// leading characters are lowercase.
			String prefix = getString().toLowerCase();
			int i = canvas.main.findStreet(prefix);
			Street[] streets = canvas.main.streets;
			boolean found = false;
			int j;
			for (j = i; j < streets.length; j++) { 
				if (streets[j].name.startsWith(prefix)) { 
					found = true;
				} else { 
					// Stops after the last match; if nothing matches, it offers up to
					// MAX_ALTERNATIVES following names instead, e.g. i=5 with no match gives j=15.
					if (found || j - i >= MAX_ALTERNATIVES) { 
						break;
					}
				}
			}
			new StreetList(canvas, i, j);
		} else { 
			Display.getDisplay(canvas.main).setCurrent(canvas);
		}
	}
}
