/*
 * Records each statement execution as a SQL step on the trace context that was current on the
 * thread when the statement object was built. execute takes its publisher from OriginMethod.call()
 * and returns it unchanged when no context was captured. Otherwise it returns a publisher that
 * subscribes the caller to that result and then, in a finally block, stores the SQL text,
 * parameters, connection number and elapsed time on the context.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring4_0.WeaveConf;

@Weaving
public class JasyncStatement {

	private Supplier<Connection> clientSupplier;
	private String sql;
	private Bindings bindings;
	/**
	 * Captured once, at construction; null means no trace was active, and execute then records
	 * nothing.
	 */
	TraceContext _ctx_ =  TraceContextManager.getLocalContext();
	public JasyncStatement(@NotNull Supplier<Connection> clientSupplier,  @NotNull  String sql) {
		;
	}

	public Publisher<? extends Result> execute() {

		Publisher<? extends Result> out = OriginMethod.call();

		if (_ctx_ == null) {
			return out;
		}

		// SQL and parameter text are fixed here, at execute time, not when the subscriber arrives.
		final String fsql = this.sql;
		final String fparam = MyJsyncAccess.toParamString(this.bindings.current());

		// Duration runs from this call until subscribe returns, e.g. stime 100 and etime 130 give
		// 30, narrowed to int.
		long stime = _ctx_.getElapsedTime();

		return s->{
			try {
				out.subscribe(s);
			}finally {
				// Any recording failure is swallowed, so tracing never changes what subscribe
				// throws.
				try {
					long etime = _ctx_.getElapsedTime();
					_ctx_.rs_async_stime = etime;
					if(_ctx_.closed && WeaveConf.debug_r2dbc_async_fail_trace_log) {
						Logger.println("JASYNC", 5, "Trace Closed: "+fsql);
					}
					int dbc = MyJsyncAccess.getDBC(clientSupplier);
					SqlStepX step = TxSql.sql(_ctx_, dbc,fsql , fparam, (int) (etime-stime), null);
					_ctx_.rs_async_sql = step;
				}catch(Throwable t) {}
			}
		};
	}

}
