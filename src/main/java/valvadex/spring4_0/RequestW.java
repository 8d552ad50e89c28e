/*
 * Adapts a Spring WebFlux ServerHttpRequest, together with its ServerWebExchange, to the agent's
 * Request interface. Query parameters and the header map are fetched from the request on first use
 * and cached in fields; other values are read on each call. Attributes go to the exchange's
 * attribute map, which is why isSupportAttr answers true.
 */
package valvadex.spring4_0;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {

    ServerHttpRequest req;

    ServerWebExchange exchange;

    /**
     * Null until prepareParameter runs; each parameter read calls that method first.
     */
    protected MultiValueMap<String, String> params;
    HttpHeaders headers;

    public RequestW(ServerHttpRequest req, ServerWebExchange exchange) {
        this.req = req;
        this.exchange = exchange;
    }
    @Override
    public Enumeration getHeaderNames() {
        Set<String> names = this.req.getHeaders().headerNames();
        return new IteratorEnumeration(names.iterator());
    }

    @Override
    public Enumeration getParameterNames() {
        prepareParameter();
        return new IteratorEnumeration(this.params.keySet().iterator());

    }

    protected void prepareParameter() {
        // Runs once: later calls keep the first map, even an empty one.
        if (params != null)
            return;

        this.params = req.getQueryParams();
        // If the request yields no query map, an anonymous MultiValueMap takes its place. Its
        // lookups give null, 0 or false and its writes do nothing, so getParameter can call get
        // without a null check on params.
        if(this.params == null) {
            this.params = new MultiValueMap<String, String>() {
                @Override
                public int size() {
                    return 0;
                }

                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public boolean containsKey(Object key) {
                    return false;
                }

                @Override
                public boolean containsValue(Object value) {
                    return false;
                }

                @Override
                public List<String> get(Object key) {
                    return null;
                }

                @Override
                public List<String> put(String key, List<String> value) {
                    return null;
                }

                @Override
                public List<String> remove(Object key) {
                    return null;
                }

                @Override
                public void putAll(Map<? extends String, ? extends List<String>> m) {

                }

                @Override
                public void clear() {

                }

                @Override
                public Set<String> keySet() {
                    return null;
                }

                @Override
                public Collection<List<String>> values() {
                    return null;
                }

                @Override
                public Set<Entry<String, List<String>>> entrySet() {
                    return null;
                }

                @Override
                public void add(String key, String value) {

                }

                @Override
                public void addAll(MultiValueMap<String, String> map) {

                }

                @Override
                public void addAll(String key, List<? extends String> values) {

                }

                @Override
                public String getFirst(String key) {
                    return null;
                }

                @Override
                public void set(String key, String value) {

                }

                @Override
                public void setAll(Map<String, String> map) {

                }

                @Override
                public Map<String, String> toSingleValueMap() {
                    return null;
                }
            };
        }
    }

    @Override
    public String getHeader(String key) {

        // The header map is kept after the first lookup, so later calls skip getHeaders.
        if(this.headers == null)
            this.headers = this.req.getHeaders();

        List<String> h = this.headers.get(key);
        // Only the first value of a header is returned; a missing header, or one with no values,
        // gives null.
        if (h == null || h.size() == 0)
            return null;
        else
            return h.get(0);
    }

    @Override
    public String getParameter(String key) {
        prepareParameter();
        // As with headers, only the first value counts: for "a=1&a=2" this returns "1".
        List<String> h = params.get(key);
        if (h == null || h.size() == 0)
            return null;
        else
            return h.get(0);
    }

    @Override
    public String getRequestURI() {
        // java.net.URI.getPath is decoded, so "/a%20b" comes back as "/a b"; getRequestURL below
        // uses the raw, still-encoded path.
        return req.getURI().getPath();
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(req.getURI().getRawPath());
    }

    @Override
    public String getMethod() {
        return this.req.getMethod().name();
    }

    @Override
    public String getQueryString() {
        // Percent-escapes in the query are decoded by URI.getQuery; the result is null when the
        // URI has no query.
        return req.getURI().getQuery();
    }

    @Override
    public String getContentType() {
        return this.getHeader("Content-Type");
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress addr = this.req.getRemoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    @Override
    public void setCharacterEncoding(String enc) {
    }
    @Override
    public boolean isSupportAttr() {
        return true;
    }
    @Override
    public Object getAttribute(String key) {
        // Attributes live on the exchange, so values set here are visible to anything else holding
        // the same exchange.
        return this.exchange.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        this.exchange.getAttributes().put(key, value);
    }
}
