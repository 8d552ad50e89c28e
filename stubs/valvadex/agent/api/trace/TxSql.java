// Stand-in for the agent that loads this plug-in: SQL statements, recorded as steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {
	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable error) {
		SqlStepX step = new SqlStepX();
		step.dbc = dbc;
		step.sql = sql;
		step.param = param;
		step.elapsed = elapsed;
		step.start_time = ctx.getElapsedTime() - elapsed;
		step.error = error;
		ctx.profile.add(step);
		return step;
	}
}
