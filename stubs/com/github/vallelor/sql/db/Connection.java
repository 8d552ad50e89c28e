// Stand-in for the R2DBC MySQL driver's connection: only the name of the database it is on.
package com.github.vallelor.sql.db;

public interface Connection {
	String getDatabase();
}
