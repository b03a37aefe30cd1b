/*
 * Data class for the bypass list: bypassNumbers is its one field, and defaultJson returns that
 * field with an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The callers let through while silent, stored as JSON under "bypass".
 */
public class BypassConfig {
	public List<String> bypassNumbers = new ArrayList<>();

	public static String defaultJson() {
		return "{\"bypassNumbers\":[]}";
	}
}
