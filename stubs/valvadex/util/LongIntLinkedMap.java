// Stand-in for the agent that loads this plug-in: counts by a long key, holding at most max keys.
package valvadex.util;

import java.util.LinkedHashMap;

public class LongIntLinkedMap {
	private final LinkedHashMap<Long, Integer> map;
	private int max = Integer.MAX_VALUE;

	public LongIntLinkedMap(int initCapacity, float loadFactor) {
		this.map = new LinkedHashMap<Long, Integer>(initCapacity, loadFactor);
	}

	public LongIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean isFull() {
		return map.size() >= max;
	}

	public synchronized int get(long key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized int add(long key, int value) {
		int v = get(key) + value;
		if (map.size() >= max && !map.containsKey(key))
			map.remove(map.keySet().iterator().next());
		map.put(key, v);
		return v;
	}

	public synchronized void clear() {
		map.clear();
	}
}
