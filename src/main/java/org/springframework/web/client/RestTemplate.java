/*
 * Traces RestTemplate.execute calls in one of two modes, chosen by a WeaveConf flag. In
 * interceptor mode each template registers an interceptor once and does nothing else here.
 * Otherwise execute wraps the caller's callbacks. The request callback adds propagation headers
 * through $$transfer and starts the call. The response extractor records the status. The finally
 * block ends the call with that status and any RestClientException.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring4_0.WeaveConf;
import valvadex.spring4_0.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {

	/**
	 * Set once the interceptor is registered, so later calls on this template skip registration.
	 */
	private volatile boolean valvadex_interceptor_added = false;

	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback, @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {

		final OBJECT<HttpcContext> hctxRef = new OBJECT();
		RestClientException thr = null;
		final INT status = new INT();
		final OBJECT<String> reason = new OBJECT();
		// Read once so the finally block follows the same mode as the start of the call.
		final boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
		
		try {
			if(interceptorMode) {
				if(!valvadex_interceptor_added) {
					ValvadexRestTemplateInterceptor.registerInterceptor(this);
					valvadex_interceptor_added = true;
				}
			} else {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {	
					HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "RestTemplate";
					try {
						URL urlObj = new URL(url);
						spec.url = urlObj.getPath();
						if (StringUtil.isEmpty(spec.url)) spec.url = "/";
						
						spec.host = urlObj.getHost();
						spec.port = urlObj.getPort();
						if (spec.port <= 0) {
							if ("https".equals(urlObj.getProtocol())) {
								spec.port = 443;
							} else 
								spec.port = 80;
						}
					} catch (Exception e) {
						// A malformed URL leaves path and host empty; the port keeps its default
						// value.
						spec.url = "";
						spec.host = "";
					}
					
					// URI variables are joined with commas, so {"a", 5} becomes "a,5".
					if (uriVariables != null && uriVariables.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < uriVariables.length; i++) {
							if (i > 0) sb.append(",");
							sb.append(uriVariables[i]);
						}
						spec.parameter = sb.toString();
					}
		
					final RequestCallback requestCallbackOrg = requestCallback;
			        requestCallback = new RequestCallback() {
			            @Override
			            public void doWithRequest(ClientHttpRequest request) throws IOException {
							// Headers are added and the call is started only when the request is
							// prepared, before the caller's own callback runs.
							spec.stepId = $$transfer(request.getHeaders(), ctx);
							hctxRef.value = TxHttpC.startHttpCall(spec);
							if (requestCallbackOrg != null) {
								requestCallbackOrg.doWithRequest(request);
			                }
			            }
			        };
					
					final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
	                responseExtractor = new ResponseExtractor<T>()
	                        {
	                            @Override
	                            public T extractData(ClientHttpResponse response) throws IOException
	                            {                               
	                                try {
	                                    status.value = response.getStatusCode().value();
	                                    // A 200 status carries no reason; other codes take the
	                                    // response's status text. If reading fails, status stays
	                                    // 0.
	                                    reason.value = (status.value == 200)?null:response.getStatusText();
	                                } catch (Throwable e) {
	                                }
	                                // With no caller extractor the wrapper returns null, as
	                                // before.
	                                return (responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response));
	                            }
	                        };
				}
			}
			return OriginMethod.callRestClientException();
		} catch (RestClientException e) {
			thr = e;
			throw e;
		} finally {
			if(!interceptorMode) {
				try {
					// Failures while ending the call are swallowed, so they never replace the
					// result or the thrown exception.
					TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable t) {
				}
			}
		}

	}
	
	/**
	 * Returns the step id written into the caller and traceparent headers. It returns 0 when
	 * mtrace is off or any step throws. Every header is added rather than set, so one already
	 * present gains a second value.
	 */
	static long $$transfer(HttpHeaders headers, TraceContext ctx) {
		try {
			if (!ConfMTrace.mtrace_enabled)
				return 0;
	
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if(ConfMTrace.stat_mtrace_enabled)
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			
			long stepId = TraceContext.getNextCallerStepId();
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0)
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			if(ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
    			if(traceparent != null) {
            		headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
    			}
        	}			
		
			return stepId;
		}catch(Throwable e) {
			return 0;
		}
	}


}
