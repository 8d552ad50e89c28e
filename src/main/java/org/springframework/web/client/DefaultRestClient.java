/*
 * Traces outgoing RestClient exchanges as HTTP calls in the thread's TraceContext.
 * exchangeInternal builds an HttpCallSpec from the request URI, starts the call and stores its
 * step id in ctx.httpc_stepId. initHeaders then copies the request headers, and $transfer adds the
 * propagation headers that carry that step id. The DefaultResponseSpec constructor publishes
 * itself through ctx.option. The finally block of exchangeInternal reads and clears it to end the
 * call with its status. The step id reaches the headers only when exchangeInternal has set it
 * before initHeaders runs.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.OBJECT;

/**
 * [SUPPORT] RestClient Default Implementations
 */
@Weaving
final class DefaultRestClient {
	
	/**
	 * Pairs the HttpcContext of a traced call with the response spec built for it; responseSpec
	 * stays null until a DefaultResponseSpec constructor fills it.
	 */
	public class WeaveStat {
		public DefaultResponseSpec responseSpec;
		public HttpcContext httpcContext;

		WeaveStat(HttpcContext httpcContext) {
			this.httpcContext = httpcContext;
			this.responseSpec = null;
		}
	}

	public Object statValue;
	/**
	 * Shared by all requests of this client instance and replaced on each traced exchangeInternal,
	 * so it reflects only the latest traced call.
	 */
	public WeaveStat classWeaveStat;

	@Weaving
	private abstract class DefaultRequestBodyUriSpec implements RestClient.RequestBodyUriSpec {
	
		public RestClient.ResponseSpec retrieve() {
			return OriginMethod.call();
		}
	
		private <T> T exchangeInternal(final RestClient.RequestHeadersSpec.ExchangeFunction<T> exchangeFunction, boolean close) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			OBJECT<Object> stat = new OBJECT();
			try {
				// Calls flagged as LLM calls are not traced here, so stat.value stays null and the
				// finally block ends nothing.
				if (ctx != null && !ctx.is_llm_call) {
					URI u = initUri();
					// A URI without an explicit port reports -1, which is recorded as 0.
					int port = u.getPort() < 0 ? 0 : u.getPort();
					String path = u.getPath();
					if (path == null || path.length() == 0) {
						path = "/";
					}

					HttpCallSpec spec = new HttpCallSpec();
		
					spec.driver = "RestClient";
					spec.host = u.getHost();
					spec.port = port;
					spec.url = path;
					spec.stepId = TraceContext.getNextCallerStepId();
					// Kept on the context so $transfer can put the same step id into the caller
					// and traceparent headers.
					ctx.httpc_stepId = spec.stepId;
		
					stat.value = TxHttpC.startHttpCall(spec);
					classWeaveStat = new WeaveStat((HttpcContext)stat.value);
				}
			} catch (Throwable t) {
				// Tracing failures are only logged; the request still runs.
				Logger.println("spring-boot-4.0", t);
			}

			// Holds any throwable from the call so the finally block can hand it to endHttpc while
			// the exception still propagates.
			OBJECT<Throwable> th = new OBJECT<Throwable>();
			try {
				return OriginMethod.call();
			} catch (Throwable t) {
				th.value = t;
				throw t;
			} finally {
				try {
					if (ctx != null && stat.value != null) {
						DefaultResponseSpec resp = (DefaultResponseSpec) ctx.option;
						// Cleared so the next exchange on this thread can publish its own spec,
						// since the constructor sets option only while it is null.
						ctx.option = null;
						if (resp != null) {
							int code = resp.weaveStatus;
							// A 200 status is reported without a reason. Any other code takes its
							// standard phrase from HttpStatus, and an unknown code has none.
							HttpStatus status = HttpStatus.resolve(code);
							final String reason = (code == 200 || status == null)?null:status.getReasonPhrase();
							TxHttpC.endHttpc(stat.value, code, reason, th.value);
						} else {
							// If no response spec was captured during the call, the call is closed
							// as a 200, with the error when the call threw.
							TxHttpC.endHttpc(stat.value, 200, null, th.value);
						}
					}
				} catch (Throwable t) {
					Logger.println("spring-boot-4.0", t);
				}
			}
		}
	
		private URI initUri() {
			return OriginMethod.call();
		}
	
		/**
		 * Builds a fresh HttpHeaders with the copied entries plus propagation headers, leaving h
		 * untouched; if that fails, h is returned as is.
		 */
		private HttpHeaders initHeaders() {
			HttpHeaders h = OriginMethod.call();
			if (ConfMTrace.mtrace_enabled) {
				try {
					HttpHeaders h2 = new HttpHeaders();
					if (h != null)
						h2.putAll(h);
					$transfer(h2);
					return h2;
				} catch (Throwable t) {
					Logger.println("RestClient", 10, t);
				}
			}
			return (h);
		}
	
		/**
		 * A header already present is overwritten with set. An absent one is added only when its
		 * own flag allows, except the POID header, which is always added.
		 */
		private void $transfer(HttpHeaders headers) {
			try {
				long stepId = 0;
				if (ConfMTrace.mtrace_enabled) {
					TraceContext ctx = TraceContextManager.getLocalContext();
					if (ctx != null) {
						TraceHttpc.setRatedMtraceKey(ctx);
						if (headers.containsHeader(ConfMTrace._trace_mtrace_poid_key))
							headers.set(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
						else
							headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		
						if (headers.containsHeader(ConfMTrace._trace_mtrace_spec_key1))
							headers.set(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
						else if(ConfMTrace.stat_mtrace_enabled)
							headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
							
						// Reads the step id stored by exchangeInternal; it is 0 when no traced
						// call set one.
						stepId = ctx.httpc_stepId;
						if (headers.containsHeader(ConfMTrace._trace_mtrace_caller_key))
							headers.set(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
						else {
							if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0)
								headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
						}
						if (headers.containsHeader(ConfMTrace._trace_mtrace_traceparent_key)) {
			        		// 원 헤더에 값이 있어도 설정 처리
			        		String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
			        		if(traceparent != null) {
	                            headers.set(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
			        		}
			        	} else {
			        		if(ConfMTrace.mtrace_traceparent_enabled) {
			        			String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
		            			if(traceparent != null) {
		                            headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
		            			}
			        		}
			        	}						
					
						// Reset so later header builds on this thread do not reuse this call's
						// step id; LLM calls keep theirs.
						if (!ctx.is_llm_call) {
							ctx.httpc_stepId = 0;
						}
					}
				}
			} catch (Throwable e) {
				Logger.println("A134", 10, e);
			}
		}
	
	}

	@Weaving
	private abstract class DefaultResponseSpec implements RestClient.ResponseSpec {

		public int weaveStatus;
		public String statusText;
		
		/**
		 * If reading the status throws IOException, weaveStatus stays 0 and statusText stays null.
		 */
		DefaultResponseSpec(HttpRequest clientRequest, ClientHttpResponse clientResponse) {
			try {	
				this.weaveStatus = clientResponse.getStatusCode().value();
				this.statusText = clientResponse.getStatusText();
			} catch (IOException e) {
				Logger.println("DefaultResponseSpec", 10, e);
			}
			
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Only the first spec built on the thread is published until exchangeInternal clears
			// ctx.option.
			if (ctx != null && ctx.option == null) {
				ctx.option = this;
			}
			
			if (classWeaveStat != null) {
				classWeaveStat.responseSpec = this;
			}
		}
	}
	
}
