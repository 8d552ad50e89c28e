// Stand-in for the agent that loads this plug-in: a step recording one SQL statement.
package valvadex.lang.step;

public class SqlStepX {
	public int dbc;
	public String sql;
	public String param;
	public int start_time;
	public int elapsed;
	public Throwable error;

	public String toString() {
		return "sql dbc=" + dbc + " \"" + sql + "\" [" + param + "] " + elapsed + "ms" + (error == null ? "" : " error=" + error);
	}
}
