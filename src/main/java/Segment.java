/**
  Piece of a street drawn as one polyline, or a metro station when it has one point
 */

public class Segment {
	short streetIndex;
	byte level;
	/**
	 * Points as unsigned 16-bit map coordinates.
	 */
	short[] x;
	short[] y;
	/**
	 * MapCanvas stamps this with its pass marker; maxLength and firstPoint keep the longest
	 * visible run for the name.
	 */
	short marker;
	short maxLength;
	byte firstPoint;
}
