// Stand-in for the R2DBC MySQL driver's bindings: the values bound to a statement, by index.
package com.github.vallelor.r2dbc.mysql;

import java.util.Map;
import java.util.TreeMap;

public class Bindings {
	private final Map<Integer, Object> values = new TreeMap<Integer, Object>();

	public Bindings bind(int index, Object value) {
		values.put(index, value);
		return this;
	}

	public Map<Integer, Object> current() {
		return values;
	}
}
