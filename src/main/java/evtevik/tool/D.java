/*
 * Holds one compile-time boolean constant, DEVELOPER_MODE, set to false.
 */
package evtevik.tool;

public class D {
	public static final boolean DEVELOPER_MODE=false;
}
