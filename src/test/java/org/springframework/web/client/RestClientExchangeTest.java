/*
 * Calls DefaultRestClient's exchangeInternal through reflection. It checks that a failed exchange
 * leaves an HTTP call step in the transaction, holding the request path and the very exception
 * thrown.
 */
package org.springframework.web.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;

class RestClientExchangeTest {

	@Test
	void aFailedExchangeClosesItsStepWithTheError() throws Exception {
		Class<?> specClass = Class.forName("org.springframework.web.client.DefaultRestClient$DefaultRequestBodyUriSpec");
		Object spec = mock(specClass, CALLS_REAL_METHODS);
		// this$0 is the inner class's reference to its DefaultRestClient, which the mock leaves
		// unset.
		Field client = specClass.getDeclaredField("this$0");
		client.setAccessible(true);
		client.set(spec, new DefaultRestClient());
		Method exchange = specClass.getDeclaredMethod("exchangeInternal", RestClient.RequestHeadersSpec.ExchangeFunction.class, boolean.class);
		exchange.setAccessible(true);
		TraceContext ctx = TxTrace.startTx("GET /front");
		ResourceAccessException refused = new ResourceAccessException("Connection refused");
		// The first original body gives the URI and hands in the next body, which throws refused.
		OriginMethod.handIn(() -> {
			OriginMethod.handIn(() -> { throw refused; });
			return URI.create("http://localhost:1/stock");
		});
		Exception thrown = assertThrows(Exception.class, () -> exchange.invoke(spec, null, true));
		// Method.invoke wraps whatever the call throws, so refused is the cause.
		assertSame(refused, thrown.getCause());
		TxTrace.endTx(ctx, null);
		HttpcContext step = (HttpcContext) ctx.profile.get(0);
		assertEquals("/stock", step.url);
		assertSame(refused, step.error);
	}
}
