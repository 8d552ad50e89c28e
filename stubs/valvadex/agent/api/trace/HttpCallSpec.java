// Stand-in for the agent that loads this plug-in: what an outgoing call is, before it starts.
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String host;
	public int port;
	public String url;
	public String parameter;
	public long stepId;
}
