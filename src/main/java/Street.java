/**
  Street with its segments
 */

public class Street {
	Segment[] segments;
	/**
	 * The name is matched by prefix in SearchBox and listed by StreetList.
	 */
	String name;
}
