// Stand-in for the agent that loads this plug-in: its log, on standard error. A form with a
// number n prints at most once every n seconds for the same id.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
	private static final Map<String, Long> lastTime = new ConcurrentHashMap<String, Long>();

	public static boolean checkOk(String id, int sec) {
		long now = System.currentTimeMillis();
		Long last = lastTime.get(id);
		if (last != null && now - last < sec * 1000L)
			return false;
		lastTime.put(id, now);
		return true;
	}

	public static void println(String id, String message) {
		System.err.println("[valvadex] " + id + " " + message);
	}

	public static void println(String id, String message, Throwable t) {
		println(id, message + " " + t);
	}

	public static void println(String id, Throwable t) {
		println(id, String.valueOf(t));
	}

	public static void println(String id, int sec, String message) {
		if (checkOk(id, sec))
			println(id, message);
	}

	public static void println(String id, int sec, Throwable t) {
		println(id, sec, String.valueOf(t));
	}

	public static void println(String id, int sec, String message, Throwable t) {
		println(id, sec, message + " " + t);
	}
}
