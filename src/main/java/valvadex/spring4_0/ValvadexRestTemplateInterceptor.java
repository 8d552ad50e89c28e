/*
 * Traces outgoing RestTemplate calls. registerInterceptor adds one instance of this interceptor to
 * a template's interceptor list. For calls made while a trace context is active, intercept builds
 * an HttpCallSpec from the target URI and writes multi-service trace headers. It then brackets the
 * real execution between TxHttpC.startHttpCall and endHttpCall.
 */
package valvadex.spring4_0;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {
	
	public static void registerInterceptor(Object restTemplate) {
		try {
			
			// The argument must be an InterceptingHttpAccessor; any other object throws here, and
			// the error is logged instead of rethrown.
			InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
			
			List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
			
			// The check for an existing instance keeps repeated registration from adding a second
			// interceptor to the same template.
			for (int i = 0; i < interceptors.size(); i++) {
				if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor)
					return;
			}
			
			interceptors.add(new ValvadexRestTemplateInterceptor());
		} catch (Throwable t) {
			Logger.println("RestTemplate", 10, "registerInterceptor", t);
		} 
	}
	
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			// Calls outside a traced transaction pass straight through.
			return execution.execute(request, body);
		}
		
		HttpCallSpec spec = new HttpCallSpec();
		
		spec.driver = "RestTemplate";
		
		URI uri = request.getURI();
		
		if (uri != null) {
			spec.host = uri.getHost();
			spec.port = uri.getPort();
			spec.url = uri.getPath();
			
			if (StringUtil.isEmpty(spec.url)) {
				spec.url = "/";
			}
			
			if (WeaveConf.trace_resttemplate_query_string_enabled) {
				String query = uri.getRawQuery();
				if(query != null && query.length() > 0) {
					spec.url += "?" + query;
				}
			}
			
			// URI.getPort is -1 when no port is written, so an https URI without a port is
			// recorded as 443 and any other scheme as 80.
			if (spec.port <= 0) {
				if ("https".equals(uri.getScheme()))
					spec.port = 443;
				else
					spec.port = 80;
			}
		}
		
		
		// Header writing has its own try, so a failure there never stops the request from being
		// sent.
		try {
			if (ConfMTrace.mtrace_enabled) {
				request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				
				if(ConfMTrace.stat_mtrace_enabled) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				
				// The step id is drawn whenever multi-trace is on and kept in the spec, even when
				// mtid is 0 and no caller header is written.
				spec.stepId = TraceContext.getNextCallerStepId();
				
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
				}
				
				if(ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(spec.stepId);
					if(traceparent != null) {						
						request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
			}
		} catch (Throwable e) {
		}
		
		HttpcContext hctx = TxHttpC.startHttpCall(spec);
		int status = 0;
		String reason = null;
		Throwable thr = null;
		ClientHttpResponse response = null;
		
		try {
			response = execution.execute(request, body);
			
			try {
				status = response.getStatusCode().value();
				// reason stays null for a 200, and a failure reading the status leaves status 0.
				reason = status == 200 ? null : response.getStatusText();
			} catch (Throwable t) {
			}
			
			return response;
		} catch (IOException e) {
			thr = e;
			throw e;
		} catch (RuntimeException e) {
			thr = e;
			throw e;
		} finally {
			// endHttpCall runs on success and failure alike. Only IOException and RuntimeException
			// are recorded as thr, so an Error ends the call with no throwable.
			try {
				TxHttpC.endHttpCall(hctx, status, reason, thr);
			} catch (Throwable t) {
			}
		}
		
	}
}
