/*
 * Tests the agent's request and response wrappers over a Spring WebFlux MockServerWebExchange
 * (RequestW and ResponseW). It also tests RequestReact over a mocked Reactor Netty request, where
 * only query parsing is checked.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.netty.http.server.HttpServerRequest;
import valvadex.http.reactor.RequestReact;

class WebFluxExchangeTest {

	@Test
	void requestAndResponseAsTheAgentSeesThem() {
		// The path holds a space and the query repeats x. The test expects the decoded "/a b" from
		// getRequestURI, the encoded "/a%20b" from getRequestURL, "1" (the first x) from
		// getParameter, and each name listed once.
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.post("/a b?x=1&x=2&y=3")
				.header("Content-Type", "text/plain").remoteAddress(new InetSocketAddress("127.0.0.2", 4000)));
		RequestW req = new RequestW(exchange.getRequest(), exchange);

		assertEquals("text/plain", req.getHeader("content-type"));
		assertEquals("text/plain", req.getContentType());
		assertEquals("1", req.getParameter("x"));
		assertNull(req.getParameter("z"));
		assertEquals("[x, y]", Collections.list(req.getParameterNames()).toString());
		assertEquals("/a b", req.getRequestURI());
		assertEquals("/a%20b", req.getRequestURL().toString());
		assertEquals("POST", req.getMethod());
		assertEquals("x=1&x=2&y=3", req.getQueryString());
		assertEquals("127.0.0.2", req.getRemoteAddr());
		req.setAttribute("k", "v");
		assertEquals("v", exchange.getAttribute("k"));
		assertEquals("v", req.getAttribute("k"));
		assertEquals("0.0.0.0", new RequestW(MockServerHttpRequest.get("/").build(), exchange).getRemoteAddr());

		ResponseW res = new ResponseW(exchange.getResponse());
		// Before any status is set, getStatus is expected to return 0.
		assertEquals(0, res.getStatus(), "no status set yet");
		exchange.getResponse().setStatusCode(HttpStatus.CREATED);
		exchange.getResponse().getHeaders().add("X-A", "1");
		assertEquals(201, res.getStatus());
		assertEquals("1", res.getHeader("x-a"));
		assertEquals("[X-A]", Collections.list(res.getResponseHeaderNames()).toString());
		// The wrapper is expected to refuse a redirect and return false.
		assertFalse(res.sendRedirect("/elsewhere"));
	}

	@Test
	void reactorRequestPairsEachKeyWithItsOwnValue() {
		HttpServerRequest netty = mock(HttpServerRequest.class);
		// Mockito returns the first URI on the first uri() call and the second URI on every later
		// call, so the second RequestReact parses "/a?b=2=3&c".
		when(netty.uri()).thenReturn("/a?flag&b=2&c=3&", "/a?b=2=3&c");
		RequestReact req = new RequestReact(netty);
		// A key with no '=' gets an empty value. The trailing '&' adds no key, so there are three
		// names.
		assertEquals("", req.getParameter("flag"));
		assertEquals("2", req.getParameter("b"));
		assertEquals("3", req.getParameter("c"));
		assertEquals(3, Collections.list(req.getParameterNames()).size());

		req = new RequestReact(netty);
		// The pair splits only at its first '=', so b keeps "2=3".
		assertEquals("2=3", req.getParameter("b"));
		assertEquals("", req.getParameter("c"));
	}
}
