package com.github.jasync.r2dbc.mysql;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Supplier;

import com.github.jasync.sql.db.ConcreteConnectionBase;
import com.github.jasync.sql.db.Connection;

import valvadex.util.HashUtil;

/**
 * Reads the driver's statement state for JasyncStatement.
 */
public class MyJsyncAccess {

	/**
	 * The bound values as text in index order, joined by commas: {1=b, 0=a} gives "a,b".
	 */
	public static String toParamString(Map<Integer, Object> current) {
		if (current == null)
			return null;
		StringJoiner params = new StringJoiner(",");
		for (Object value : new TreeMap<Integer, Object>(current).values()) {
			params.add(String.valueOf(value));
		}
		return params.toString();
	}

	/**
	 * The hash of the database named by the configuration of the supplier's connection, or 0 when
	 * there is none or the connection keeps no configuration.
	 */
	public static int getDBC(Supplier<Connection> clientSupplier) {
		try {
			String database = ((ConcreteConnectionBase) clientSupplier.get()).getConfiguration().getDatabase();
			return database == null ? 0 : HashUtil.hash(database);
		} catch (Throwable t) {
			return 0;
		}
	}
}
