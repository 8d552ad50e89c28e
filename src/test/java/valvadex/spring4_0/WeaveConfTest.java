/*
 * Checks that running the ConfObserver observers rereads WeaveConf from system properties but
 * keeps the counts in mtidConnectCount. Afterwards it clears the properties and reloads, so later
 * tests see the defaults again.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.lang.conf.ConfObserver;

class WeaveConfTest {

	@Test
	void reloadTakesChangedSettingsAndKeepsTheMtidCounts() {
		// Key 5 gets count 2 before the reload, so the check after the reload shows the count
		// survived it.
		WeaveConf.mtidConnectCount.add(5, 2);
		System.setProperty("trace_kafka_tx_count", "7");
		System.setProperty("trace_resttemplate_interceptor_enabled", "true");
		try {
			ConfObserver.run();
			assertEquals(7, WeaveConf.trace_kafka_tx_count);
			assertTrue(WeaveConf.trace_resttemplate_interceptor_enabled);
			assertEquals(2, WeaveConf.mtidConnectCount.get(5));
		} finally {
			System.clearProperty("trace_kafka_tx_count");
			System.clearProperty("trace_resttemplate_interceptor_enabled");
			ConfObserver.run();
		}
		// Once the property is cleared, the reload brings the value back to its default of 20.
		assertEquals(20, WeaveConf.trace_kafka_tx_count);
	}
}
