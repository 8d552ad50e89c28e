/*
 * Adapts a Spring WebFlux ServerHttpResponse to the agent's Response and ResponseHeaders
 * interfaces for reading status and headers. The redirect, message, HTML and cookie methods return
 * false and change nothing.
 */
package valvadex.spring4_0;

import java.util.Enumeration;
import java.util.Set;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;

public class ResponseW implements Response, ResponseHeaders {
    /**
     * Shared across instances: only the first ten status-read failures are logged.
     */
    private static int logCount = 10;

    private ServerHttpResponse resp;

    public ResponseW(ServerHttpResponse resp) {
        this.resp = resp;
    }

    @Override
    public int getStatus() {
        try {
            return resp.getStatusCode().value();
        } catch (Throwable t) {
            if (logCount-- > 0)
                Logger.println("Spring Boot 4.x", new StringBuilder("invalid spring-boot plugin version: ").append(t.toString()).toString());
        }
        return 0;
    }

    @Override
    public boolean sendRedirect(String url) {
        return false;
    }

    @Override
    public boolean sendMessage(String message) {
        return false;
    }

    @Override
    public boolean sendHtml(String html) {
        return false;
    }

    @Override
    public String getHeader(String key) {
        // First value of the header, or null.
        return resp.getHeaders().getFirst(key);
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

    @Override
    public Enumeration getResponseHeaderNames() {
        try {
            Set names = this.resp.getHeaders().headerNames();
            return new IteratorEnumeration(names.iterator());
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, new StringBuilder("ResponseW.getResponseHeaderNames error ").append(t).toString());
            // On failure, null is returned rather than an empty enumeration.
            return null;
        }
    }
}
