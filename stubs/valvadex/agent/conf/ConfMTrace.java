// Stand-in for the agent that loads this plug-in: its settings for tracing across services,
// read from Configure.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
	private static final Configure conf = Configure.getInstance();

	public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
	public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
	public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
	public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
	public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
	public static int mtrace_rate = conf.getInt("mtrace_rate", 10);

	public static boolean _custom_trace_header_enabled = conf.getBoolean("custom_trace_header_enabled", false);
	public static String custom_trace_header_key = conf.getValue("custom_trace_header_key", "x-custom-trace");

	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-mtid";
	public static String _trace_mtrace_traceparent_key = "traceparent";
}
