// Stand-in for the agent that loads this plug-in: the agent's view of a response.
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();

	boolean sendRedirect(String url);

	boolean sendMessage(String message);

	boolean sendHtml(String html);

	String getHeader(String key);

	boolean setNewClientCookie(long wclientid);
}
