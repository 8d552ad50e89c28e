/*
 * Checks what RestTemplate.$$transfer writes into outgoing headers in three cases: multi-trace on
 * with an mtid, on with no mtid, and off.
 */
package org.springframework.web.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;

class RestTemplateTransferTest {

	@Test
	void transferWritesTheTraceHeadersWithTheStepIdItReturns() {
		ConfMTrace.mtid_mtrace_enabled = true;
		ConfMTrace.mtrace_traceparent_enabled = true;
		TraceContext ctx = new TraceContext("GET /front");
		ctx.mtid = 0x42;

		ConfMTrace.mtrace_enabled = true;
		HttpHeaders headers = new HttpHeaders();
		long stepId = RestTemplate.$$transfer(headers, ctx);
		assertNotEquals(0, stepId);
		assertEquals(TraceContext.transferPOID(), headers.getFirst(ConfMTrace._trace_mtrace_poid_key));
		assertEquals(ctx.transferMTID_CALLERTX(stepId), headers.getFirst(ConfMTrace._trace_mtrace_caller_key));
		// With mtid 0x42, the trace id is 0x42 padded to 32 hex digits and the parent id is stepId
		// padded to 16.
		assertEquals(String.format("00-%032x-%016x-01", 0x42, stepId), headers.getFirst("traceparent"));

		// With no mtid there is nothing to link: only the agent's own id goes out.
		ctx.mtid = 0;
		headers = new HttpHeaders();
		assertNotEquals(0, RestTemplate.$$transfer(headers, ctx));
		assertEquals("[" + ConfMTrace._trace_mtrace_poid_key + "]", headers.headerNames().toString());

		ConfMTrace.mtrace_enabled = false;
		headers = new HttpHeaders();
		// When turned off, it returns 0 and writes no headers.
		assertEquals(0, RestTemplate.$$transfer(headers, ctx));
		assertTrue(headers.isEmpty());
		// Restored for the tests that follow.
		ConfMTrace.mtrace_enabled = true;
	}
}
