// Stand-in for the agent that loads this plug-in: starts and ends transactions. An ended
// transaction is printed as one line on standard output and kept in ENDED, where the example and
// the tests read it.
package valvadex.agent.api.trace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;

public class TxTrace {
	public static final BlockingQueue<TraceContext> ENDED = new LinkedBlockingQueue<TraceContext>();

	public static TraceContext startTx(String name) {
		TraceContext ctx = new TraceContext(name);
		TraceContextManager.start(ctx);
		return ctx;
	}

	public static TraceContext startHttpTx(Request request, Response response) {
		TraceContext ctx = startTx(request.getMethod() + " " + request.getRequestURI());
		ctx.response = response;
		if (ConfMTrace.mtrace_enabled)
			TraceHttpc.setRatedMtraceKey(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		if (ctx == null)
			return;
		synchronized (ctx) {
			if (ctx.closed)
				return;
			ctx.closed = true;
		}
		TraceContextManager.end(ctx);
		ctx.error = error;
		if (ctx.response != null)
			ctx.status = ctx.response.getStatus();
		System.out.println("[tx] " + ctx.name + " txid=" + ctx.txid + " mtid=" + ctx.mtid + " caller_txid=" + ctx.mcaller_txid
				+ " caller_stepId=" + ctx.mcaller_stepId + " status=" + ctx.status + " error=" + error + " " + ctx.getElapsedTime()
				+ "ms steps=" + ctx.profile);
		ENDED.add(ctx);
	}
}
