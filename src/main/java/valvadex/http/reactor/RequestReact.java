/*
 * Adapts a Reactor Netty HttpServerRequest to the agent's Request interface. The constructor
 * splits the query string off the URI once and parses it into a map, so getParameter and
 * getParameterNames only read that map. Headers, method, path and remote address are read from the
 * wrapped request on each call. Attributes are not supported: isSupportAttr is false and the
 * attribute methods keep nothing.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestReact implements Request {
    HttpServerRequest req;
    String queryString;
    Map<String, String> m;
    /**
     * Shared by all instances as a log budget: the post-decrement lets only the first ten parsing
     * failures be logged.
     */
    static int cnt = 10;
    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        int qIndex = uri.indexOf("?");
        this.queryString = null;
        // The '?' must be past index 0, so a URI such as "?a=1" leaves queryString and the map
        // null. Everything after the first '?' is kept raw, with no percent-decoding.
        if (qIndex > 0) {
            this.queryString = uri.substring(qIndex + 1);
        }
        try {
            if (this.queryString != null && (this.m == null || this.m.size() == 0)) {
                Map<String, String> m = new HashMap<>();
                char[] chars = queryString.toCharArray();
                StringBuilder sb = new StringBuilder();
                boolean isKey = true;
                String key = null;
                String val = null;
                // '=' ends a key and '&' ends a pair, so "a=1&b=2" gives {a=1, b=2}. A key with no
                // '=' gets an empty value, and an '=' inside a value is kept. A repeated key keeps
                // its last value.
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '&':
                            if (!isKey) {
                                m.put(key, sb.toString());
                            } else if (sb.length() > 0) {
                                // An empty segment, as in "a=1&&b", is skipped here and adds no
                                // entry.
                                m.put(sb.toString(), "");
                            }
                            sb = new StringBuilder();
                            isKey = true;
                            break;
                        case '=':
                            // An '=' with nothing before it ends an empty key, so "=1" stores ""
                            // -> "1". Once a key has ended, the break here is skipped and the '='
                            // falls through to default.
                            if (isKey) {
                                key = sb.toString();
                                sb = new StringBuilder();
                                isKey = false;
                                break;
                            }
                        default:
                            sb.append(chars[i]);
                            break;
                    }
                }
                // Text after the last '&' is stored by the same rule as in the loop. For "a=1" no '&'
                // follows, so a=1 is put here.
                if (sb.toString() != null) {
                    val = sb.toString();
                    if (!isKey) {
                        m.put(key, val);
                    } else if (val.length() > 0) {
                        // A trailing bare key is stored with "". A trailing '&' leaves sb empty,
                        // so nothing is added.
                        m.put(val, "");
                    }
                }
                this.m = m;
            }
        } catch (Throwable t) {
            if (cnt-- > 0) {
                Logger.println("Spring Boot 4", "queryString parsing error", t);
            }
        }
    }

    @Override
    public Enumeration getHeaderNames() {
        Set<String> names = req.requestHeaders().names();
        return new IteratorEnumeration(names.iterator());
    }

    @Override
    public Enumeration getParameterNames() {
        // m is null when the URI had no query string or parsing failed; an empty enumeration is
        // returned rather than null.
        if (m == null) {
            return new EmptyEnumeration();
        }
        return new IteratorEnumeration(m.keySet().iterator());

    }

    @Override
    public String getHeader(String key) {
        return req.requestHeaders().get(key);
    }

    @Override
    public String getParameter(String key) {
        if (m != null) {
            return m.get(key);
        }
        return null;
    }

    @Override
    public String getRequestURI() {
        // The path is built as '/' plus req.path(), so the result always begins with '/' and
        // carries no query string.
        return new StringBuilder("/").append(req.path()).toString();
    }

    @Override
    public StringBuffer getRequestURL() {
        // Gives the same text as getRequestURI, with no scheme, host or port.
        return new StringBuffer(new StringBuilder("/").append(req.path()).toString());
    }

    @Override
    public String getMethod() {
        return req.method().name();
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    @Override
    public void setCharacterEncoding(String enc) {

    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    @Override
    public Object getAttribute(String key) {
        return null;
    }

    @Override
    public void setAttribute(String key, Object value) {


    }
}
