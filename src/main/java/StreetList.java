/*
 * Shows the names in streets[i..j) as an implicit list and passes the chosen street's array index
 * to the map canvas, or -1 on Back.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
  List of streets matched by inputted prefix
 */

public class StreetList extends List implements CommandListener {
	MapCanvas canvas;
	int index;	

	StreetList(MapCanvas c, int i, int j) {
		super(Locale.SEARCH_RESULT, Choice.IMPLICIT);
		canvas = c;
		index = i;
		Street[] s = canvas.main.streets;
		for (int k = i; k < j; k++) {
			append(s[k].name, null);
		}
		setCommandListener(this);
		addCommand(MiniMap.BACK_CMD);
		Display.getDisplay(canvas.main).setCurrent(this);	
	}

	public void commandAction(Command c, Displayable d) {
		// Adds index to the list position to get the array index, e.g. index 5 and the third entry
		// (position 2) give 7.
		canvas.selectStreet(c == MiniMap.BACK_CMD ? -1 : index + getSelectedIndex());
		Display.getDisplay(canvas.main).setCurrent(canvas);
	}
}
