// Stand-in for the agent that loads this plug-in: a response whose header names can be listed.
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface ResponseHeaders {
	Enumeration getResponseHeaderNames();
}
