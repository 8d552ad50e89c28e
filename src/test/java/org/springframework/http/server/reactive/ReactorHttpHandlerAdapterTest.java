/*
 * Serves real HTTP requests through the woven ReactorHttpHandlerAdapter.apply, with originalApply
 * handed in as its body for each request. It reads TxTrace.ENDED to check that each request ends
 * one transaction, named by method and path, with its status or error. The response body echoes
 * two txids, one read from the request and one found local after a thread switch, and both must
 * equal the ended transaction's. An exchange header reuses a transaction only when it names a live
 * one.
 */
package org.springframework.http.server.reactive;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.NettyDataBufferFactory;

import io.netty.buffer.ByteBufAllocator;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring4_0.WebServerUtil;

class ReactorHttpHandlerAdapterTest {
	static DisposableServer server;
	/**
	 * Pins HTTP/1.1 so the JDK client sends no HTTP/2 upgrade request.
	 */
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() {
		ReactorHttpHandlerAdapter adapter = new ReactorHttpHandlerAdapter();
		server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			// The body is handed in right before each apply, which runs it as the adapter's own
			// body.
			OriginMethod.handIn(() -> originalApply(req, res));
			return adapter.apply(req, res);
		}).bindNow();
	}

	@AfterAll
	static void stop() {
		server.disposeNow();
	}

	// The adapter's own body: WebFlux reads the request, and the application answers on another thread
	// with the txid it finds in the exchange header and the one local to its thread.
	static Mono<Void> originalApply(HttpServerRequest req, HttpServerResponse res) throws Exception {
		// path() has no leading slash, so /fail arrives here as fail.
		if (req.path().equals("fail"))
			return Mono.error(new IllegalStateException("handler failed"));
		if (req.path().equals("missing"))
			return res.status(404).send();
		long exchangeTxid = WebServerUtil.getTxid(new ReactorServerHttpRequest(req, new NettyDataBufferFactory(ByteBufAllocator.DEFAULT)));
		// publishOn moves the answer to a boundedElastic thread; the second txid shows the
		// transaction is still local there.
		return Mono.just(exchangeTxid).publishOn(Schedulers.boundedElastic())
				.flatMap(txid -> res.sendString(Mono.just(txid + " " + TraceContextManager.getLocalContext().txid)).then());
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpRequest.Builder to(String pathAndQuery) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + pathAndQuery));
	}

	static TraceContext ended() throws InterruptedException {
		// The transaction may end after the client already has the response, so this waits up to
		// five seconds.
		TraceContext ctx = TxTrace.ENDED.poll(5, TimeUnit.SECONDS);
		assertNotNull(ctx, "no transaction ended");
		return ctx;
	}

	@Test
	void eachRequestEndsOneTransactionCarriedThroughTheMono() throws Exception {
		// Drops transactions left over from earlier tests.
		TxTrace.ENDED.clear();

		HttpResponse<String> get = send(to("/hello?x=1"));
		TraceContext ctx = ended();
		// The query string is not part of the name.
		assertEquals("GET /hello", ctx.name);
		assertEquals(200, ctx.status);
		assertNull(ctx.error);
		assertEquals(ctx.txid + " " + ctx.txid, get.body());

		send(to("/hello?y=2").POST(HttpRequest.BodyPublishers.ofString("b")));
		assertEquals("POST /hello", ended().name);

		assertEquals(500, send(to("/fail")).statusCode());
		assertEquals("handler failed", ended().error.getMessage());

		send(to("/missing"));
		assertEquals(404, ended().status);

		HttpResponse<String> stale = send(to("/hello").header("wtp-tx-exchange", "12345"));
		ctx = ended();
		// 12345 names no live transaction, so a new one is started.
		assertNotEquals(12345, ctx.txid);
		assertEquals(ctx.txid + " " + ctx.txid, stale.body());

		TraceContext live = TxTrace.startTx("live");
		// startTx attaches live to this thread; detaching leaves the test thread with nothing
		// local while the server reuses live.
		TraceContextManager.detach();
		HttpResponse<String> reused = send(to("/hello").header("wtp-tx-exchange", Long.toString(live.txid)));
		assertSame(live, ended());
		assertEquals(live.txid + " " + live.txid, reused.body());
		// The six requests ended exactly six transactions.
		assertTrue(TxTrace.ENDED.isEmpty());
	}
}
