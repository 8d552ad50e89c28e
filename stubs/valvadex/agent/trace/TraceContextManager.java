// Stand-in for the agent that loads this plug-in: the transaction of each thread, and the live
// transactions by txid.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final Map<Long, TraceContext> live = new ConcurrentHashMap<Long, TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return live.get(txid);
	}

	public static void start(TraceContext ctx) {
		live.put(ctx.txid, ctx);
		local.set(ctx);
	}

	public static void end(TraceContext ctx) {
		live.remove(ctx.txid);
		if (local.get() == ctx)
			local.remove();
	}

	public static void attach(TraceContext ctx) {
		if (ctx == null)
			local.remove();
		else
			local.set(ctx);
	}

	public static TraceContext detach() {
		TraceContext ctx = local.get();
		local.remove();
		return ctx;
	}
}
