// Stand-in for the agent that loads this plug-in: a set of keys given as comma-separated text.
package valvadex.util;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
	public StringSet(String commaSeparated) {
		for (String key : commaSeparated.split(",")) {
			if (key.trim().length() > 0)
				add(key.trim().toLowerCase());
		}
	}

	public boolean hasKey(String key) {
		return key != null && contains(key.toLowerCase());
	}
}
