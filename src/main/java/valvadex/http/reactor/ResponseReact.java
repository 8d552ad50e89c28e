package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

/**
 * Exposes a reactor-netty HttpServerResponse to the agent. Redirects, messages, HTML and cookies are
 * not supported, and those calls return false.
 */
public class ResponseReact implements Response {
    HttpServerResponse resp;

    public ResponseReact(HttpServerResponse resp) {
        this.resp = resp;
    }

    @Override
    public int getStatus() {
        return resp.status().code();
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
        return resp.responseHeaders().get(key);
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }
}
