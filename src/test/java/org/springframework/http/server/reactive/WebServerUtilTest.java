package org.springframework.http.server.reactive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockAsyncContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import valvadex.spring4_0.WeaveConf;
import valvadex.spring4_0.WebServerUtil;

// The header path of getTxid is run in ReactorHttpHandlerAdapterTest, on a Reactor Netty request.
class WebServerUtilTest {

	@Test
	void txidComesFromTheServletAttributeAloneForAServletRequest() throws Exception {
		// A servlet container lets the request register a read listener; the mock does not.
		MockHttpServletRequest servlet = new MockHttpServletRequest("GET", "/") {
			@Override
			public ServletInputStream getInputStream() {
				return new DelegatingServletInputStream(InputStream.nullInputStream()) {
					@Override
					public void setReadListener(ReadListener readListener) {
					}
				};
			}
		};
		servlet.addHeader(WeaveConf.wtp_tx_exchange, "99");
		ServletServerHttpRequest request = new ServletServerHttpRequest(servlet,
				new MockAsyncContext(servlet, new MockHttpServletResponse()), "", DefaultDataBufferFactory.sharedInstance, 1024);
		assertEquals(0, WebServerUtil.getTxid(request));

		servlet.setAttribute("WTP-TXID", 7L);
		assertEquals(7, WebServerUtil.getTxid(request));

		// A request with no native request to read gives 0.
		assertEquals(0, WebServerUtil.getTxid(MockServerHttpRequest.get("/").header(WeaveConf.wtp_tx_exchange, "99").build()));
	}
}
