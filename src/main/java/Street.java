/**
  Street with its segments
 */

public class Street {
	/**
	 * The name is matched by prefix in SearchBox and listed by StreetList.
	 */
	Segment[] segments;
	String name;
}
