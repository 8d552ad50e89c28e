// Stand-in for the agent that loads this plug-in: a step holding a message, named by a text hash.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep {
	public int hash;
	public int start_time;
	public String desc;

	public String toString() {
		return "message " + DataTextAgent.MESSAGE.get(hash) + " {" + String.valueOf(desc).trim().replace('\n', ' ') + "}";
	}
}
