/*
 * Starts or resumes a trace for each incoming reactor-netty HTTP request and ties it to the
 * returned Mono. When the handler switch is on, it looks for a txid in the exchange header and
 * reuses that context; otherwise it starts a new HTTP transaction, installs the reactive operator
 * hook and writes the new txid into the request headers so a later lookup finds it. After
 * OriginMethod.call() the context is detached from the thread and carried by the traceSubscriber
 * wrapper instead.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring4_0.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class ReactorHttpHandlerAdapter {
	/**
	 * Post-decrement with >= 0 logs while the value was 0 or more, so starting at 10 it logs 11
	 * failures.
	 */
	static int errorCount = 10;

	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
		TraceContext ctx = null;

		// Any setup failure is ignored, so the request is still handled, with whatever ctx was set
		// so far.
		try {
			if (WeaveConf.springboot_reactor_handler_enabled) {

				boolean started = false;
				String txidStr = reactorRequest.requestHeaders().get(WeaveConf.wtp_tx_exchange);
				if (txidStr != null) {
					long txid = CastUtil.clong(txidStr);
					// If no context exists for that txid, started stays false and a new
					// transaction is begun.
					ctx = TraceContextManager.getContext(txid);
					if (ctx != null) {
						started = true;
					}
				}
				if (!started) {
					Request req = new RequestReact(reactorRequest);
					Response res = new ResponseReact(reactorResponse);

					ctx = TxTrace.startHttpTx(req, res);
					if (ctx != null) {
						HookReactive.hookOperator();
						try {
							reactorRequest.requestHeaders().set(WeaveConf.wtp_tx_exchange,
									Long.toString(ctx.txid));
						} catch (Throwable t) {
							if (errorCount-- >= 0)
								Logger.println("spring-boot-4.0", t);
						}
					}
				}
			}
		} catch (Throwable t) {
		}

		Mono<Void> m = OriginMethod.call();
		if (ctx == null)
			return m;

		// Detached so this thread no longer holds the context; the subscriber wrapper now carries
		// it.
		TraceContextManager.detach();
		return HookReactive.traceSubscriber(m, ctx);

	}
}
