// Stand-in for the agent that loads this plug-in: outgoing calls, recorded as steps of the
// thread's transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		HttpcContext hctx = new HttpcContext();
		hctx.ctx = ctx;
		hctx.driver = spec.driver;
		hctx.host = spec.host;
		hctx.port = spec.port;
		hctx.url = spec.url;
		hctx.parameter = spec.parameter;
		hctx.stepId = spec.stepId;
		hctx.start_time = ctx.getElapsedTime();
		return hctx;
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable error) {
		if (hctx == null)
			return;
		hctx.status = status;
		hctx.reason = reason;
		hctx.error = error;
		hctx.elapsed = hctx.ctx.getElapsedTime() - hctx.start_time;
		hctx.ctx.profile.add(hctx);
	}

	public static void endHttpc(Object hctx, int status, String reason, Throwable error) {
		endHttpCall((HttpcContext) hctx, status, reason, error);
	}
}
