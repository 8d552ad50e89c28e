/*
 * Tests that the interceptor, registered on an InterceptingHttpAccessor, turns GET calls made on a
 * thread with a transaction into HttpcContext steps that carry trace headers, while calls with no
 * transaction go out without those headers. A local JDK HttpServer stores the headers of each
 * request it gets in the shared received map. It answers 200 for /api and 404 for any other path.
 * The test sets the ConfMTrace flags, makes one untraced call, then starts a transaction, makes
 * three calls, detaches, and reads the steps in the order they were recorded.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class ValvadexRestTemplateInterceptorTest {
	static HttpServer server;
	/**
	 * Holds only the latest request's headers, with lowercased names and the first value of each.
	 * The handler clears it on every request, and the call to /none never reaches this server, so
	 * the header checks at the end see the /other request.
	 */
	static final Map<String, String> received = new ConcurrentHashMap<>();

	/**
	 * Exposes createRequest so the interceptor chain runs without a RestTemplate.
	 * Try-with-resources closes each response after its status is read.
	 */
	static class Accessor extends InterceptingHttpAccessor {
		int call(String uri) throws IOException {
			try (ClientHttpResponse response = createRequest(URI.create(uri), HttpMethod.GET).execute()) {
				return response.getStatusCode().value();
			}
		}
	}

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.clear();
			exchange.getRequestHeaders().forEach((k, v) -> received.put(k.toLowerCase(), v.get(0)));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/api") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void callsOfATracedThreadBecomeStepsAndCarryTheTraceHeaders() throws Exception {
		ConfMTrace.mtrace_enabled = true;
		ConfMTrace.mtid_mtrace_enabled = true;
		ConfMTrace.mtrace_traceparent_enabled = true;
		Accessor accessor = new Accessor();
		accessor.setRequestFactory(new SimpleClientHttpRequestFactory());
		ValvadexRestTemplateInterceptor.registerInterceptor(accessor);
		// Registering a second time must still leave one interceptor.
		ValvadexRestTemplateInterceptor.registerInterceptor(accessor);
		assertEquals(1, accessor.getInterceptors().size());
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		assertEquals(200, accessor.call(base + "/api?x=1"));
		assertFalse(received.containsKey(ConfMTrace._trace_mtrace_poid_key), "untraced calls go out untouched");

		TraceContext ctx = TxTrace.startTx("GET /front");
		// Set by hand because trasferMTID_TRACEPARENT returns null while mtid is 0, and the
		// traceparent check needs a value.
		ctx.mtid = 0x42;
		try {
			// With this flag on, the step's url keeps "?x=1". With it off, the /other step records
			// only "/other".
			WeaveConf.trace_resttemplate_query_string_enabled = true;
			accessor.call(base + "/api?x=1");
			WeaveConf.trace_resttemplate_query_string_enabled = false;
			assertEquals(404, accessor.call(base + "/other?y=2"));
			// This URI has no port, so the step is expected to record 80. The connection is
			// expected to fail, and the IOException is stored in the step.
			assertThrows(IOException.class, () -> accessor.call("http://127.0.0.1/none"));
		} finally {
			// Clears only this thread's binding, so later tests run untraced; the transaction is
			// never ended.
			TraceContextManager.detach();
		}

		HttpcContext api = (HttpcContext) ctx.profile.get(0);
		assertEquals("127.0.0.1", api.host);
		assertEquals(server.getAddress().getPort(), api.port);
		assertEquals("/api?x=1", api.url);
		assertEquals(200, api.status);
		assertNull(api.reason);
		HttpcContext other = (HttpcContext) ctx.profile.get(1);
		assertEquals("/other", other.url);
		assertEquals(404, other.status);
		assertEquals("Not Found", other.reason);
		// Both values are built from other.stepId, so the headers the interceptor sends must use
		// the same stepId as the step it records.
		assertEquals(ctx.transferMTID_CALLERTX(other.stepId), received.get(ConfMTrace._trace_mtrace_caller_key));
		assertEquals(ctx.trasferMTID_TRACEPARENT(other.stepId), received.get("traceparent"));
		assertEquals(TraceContext.transferPOID(), received.get(ConfMTrace._trace_mtrace_poid_key));
		HttpcContext failed = (HttpcContext) ctx.profile.get(2);
		assertEquals(80, failed.port);
		assertEquals("/none", failed.url);
		assertInstanceOf(IOException.class, failed.error);
	}
}
