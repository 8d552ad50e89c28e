// Stand-in for the agent that loads this plug-in: its trace settings, read from Configure.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

public class ConfTrace {
	private static final Configure conf = Configure.getInstance();

	public static boolean trace_kafka_group_id_enabled = conf.getBoolean("trace_kafka_group_id_enabled", true);
	public static String trace_kafka_name_consumer = conf.getValue("trace_kafka_name_consumer", "kafka-consumer");
	public static String trace_kafka_name_producer = conf.getValue("trace_kafka_name_producer", "kafka-producer");
	public static StringSet trace_http_header_ignore_keys = new StringSet(conf.getValue("trace_http_header_ignore_keys", "authorization,cookie"));
}
