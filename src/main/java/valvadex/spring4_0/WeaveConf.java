/*
 * Holds the plugin's settings as static fields, loaded from Configure when the class initialises
 * and loaded again each time the registered ConfObserver callback runs.
 */
package valvadex.spring4_0;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.LongIntLinkedMap;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@spring-boot-4.0";

    /**
     * Header name under which a transaction id is carried; WebServerUtil.getTxid reads it.
     */
    public static final String wtp_tx_exchange = "wtp-tx-exchange";

    public static boolean debug_r2dbc_async_fail_trace_log = false;
    public static boolean springboot_undertow_enabled = true;

    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    public static boolean springboot_header_exchange_enabled = true;
    public static boolean springboot_async_annotation_enabled = true;

    public static boolean trace_resttemplate_interceptor_enabled = false;
    public static boolean trace_resttemplate_query_string_enabled = false;

    public static LongIntLinkedMap mtidConnectCount;
    public static int trace_kafka_mtid_count = 20;
    public static int trace_kafka_tx_count = 20;

    static {
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();


        debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);

        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);

        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);

        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);

        // Not read from configuration: it is on when either the reactor-handler or the Undertow
        // switch is on, so turning both off disables it.
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;

        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);

        trace_resttemplate_interceptor_enabled = conf.getBoolean("trace_resttemplate_interceptor_enabled", false);
        trace_resttemplate_query_string_enabled = conf.getBoolean("trace_resttemplate_query_string_enabled", false);
        trace_kafka_mtid_count = conf.getInt("trace_kafka_mtid_count", 20);
        trace_kafka_tx_count = conf.getInt("trace_kafka_tx_count", 20);
        
        // The map is created only once, so a reload keeps its entries; its maximum is set to 100.
        if(mtidConnectCount == null) {
            mtidConnectCount = new LongIntLinkedMap(100, 1.0f).setMax(100);
        }
    }
}
