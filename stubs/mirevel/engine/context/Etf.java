// Stand-in for the engine's context: the values a component writes back.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

public class Etf {

	private static final Map<String, String> values = new HashMap<String, String>();

	public static void setChildValue(String name, String value) {
		values.put(name, value);
	}

	public static String getChildValue(String name) {
		return values.get(name);
	}
}
