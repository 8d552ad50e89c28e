// Stand-in for the agent that loads this plug-in: one outgoing call, the step it becomes.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext extends HttpCallSpec {
	public TraceContext ctx;
	public int start_time;
	public int elapsed;
	public int status;
	public String reason;
	public Throwable error;

	public String toString() {
		return "httpc " + driver + " " + host + ":" + port + " " + url + (parameter == null ? "" : " [" + parameter + "]")
				+ " stepId=" + stepId + " status=" + status + (reason == null ? "" : " reason=" + reason)
				+ (error == null ? "" : " error=" + error) + " " + elapsed + "ms";
	}
}
