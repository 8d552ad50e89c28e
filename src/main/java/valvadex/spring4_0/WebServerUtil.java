/*
 * Finds the agent's transaction id for a WebFlux request, first from a servlet request attribute
 * and then from an exchange header.
 */
package valvadex.spring4_0;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {
    static boolean jakarta_enabled = false;
    static {
        // Probes whether the Jakarta servlet API is on the classpath; the result decides whether
        // getTxid looks for a native servlet request.
        try {
            Class.forName("jakarta.servlet.http.HttpServletRequest");
            jakarta_enabled = true;
        } catch (Exception e) {
            jakarta_enabled = false;
        }
    }
    public static long getTxid(ServerHttpRequest request) {
        try {
            if (jakarta_enabled) {
                Object nreq = ((AbstractServerHttpRequest) request).getNativeRequest();
                // A native request that is not a servlet request falls through to the header
                // lookup below.
                if (nreq instanceof HttpServletRequest) {
                    Long txid = (Long) ((HttpServletRequest) nreq).getAttribute("WTP-TXID");
                    return txid == null ? 0 : txid;
                }
            }
            if (WeaveConf.springboot_undertow_enabled == false)
                return 0;
            String txidStr = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
            if (txidStr == null)
                return 0;
            return CastUtil.clong(txidStr);
        } catch (Throwable e) {
            // Any failure, such as a request that is not an AbstractServerHttpRequest, gives 0.
            return 0;
        }
    }

}
