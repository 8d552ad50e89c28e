// Stand-in for the agent that loads this plug-in: outgoing-call rules.
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid == 0 && ConfMTrace.mtrace_rate > 0) {
			ctx.mtid = KeyGen.next();
		}
	}
}
