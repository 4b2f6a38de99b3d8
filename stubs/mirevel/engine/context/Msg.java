// Stand-in for the engine's context: the message fields a component reads.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

public class Msg {

	private static final Map<String, Object> tmp = new HashMap<String, Object>();

	public static Object getTmp(String name) {
		return tmp.get(name);
	}

	public static void setTmp(String name, Object value) {
		tmp.put(name, value);
	}
}
