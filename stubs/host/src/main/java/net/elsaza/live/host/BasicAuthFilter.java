// Stand-in for the absent platform host: HTTP Basic authentication against the config's users.
package net.elsaza.live.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the Basic credentials of each request against the users of the config and binds the user
 * to the thread while the request is served. A CometD WebSocket upgrade carries no credentials
 * and is let through without a user.
 */
public class BasicAuthFilter implements Filter {
    private final HostConfig config;

    public BasicAuthFilter(HostConfig config) {
        this.config = config;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String header = request.getHeader("Authorization");
        if (header == null && isWebSocketUpgrade(request)) {
            chain.doFilter(req, res);
            return;
        }

        HostConfig.UserConfig user = authenticate(header);
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"live\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        RequestUser requestUser = new RequestUser(user);
        Principal principal = requestUser::username;
        HttpServletRequest wrapped = new HttpServletRequestWrapper(request) {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }
        };
        try (RequestUser.Scope ignored = RequestUser.bind(requestUser)) {
            chain.doFilter(wrapped, res);
        }
    }

    private static boolean isWebSocketUpgrade(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return path.startsWith("/cometd") && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
    }

    private HostConfig.UserConfig authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0)
            return null;
        HostConfig.UserConfig user = config.user(decoded.substring(0, colon));
        if (user == null || user.password == null || !user.password.equals(decoded.substring(colon + 1)))
            return null;
        return user;
    }
}
