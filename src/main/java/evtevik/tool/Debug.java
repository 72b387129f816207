/*
 * All overloads forward to log(Exception, String); an Object addition becomes text by
 * concatenation, so null becomes "null".
 */
package evtevik.tool;

public class Debug {
	public static void log(Exception info) {
		log(info, "");
	}

	public static void log(Exception info, String addition) {
	}

	public static void log(Exception info, Object addition) {
		log(info, addition + "");
	}
}
