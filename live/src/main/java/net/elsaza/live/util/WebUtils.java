/*
 * Web request helpers: the client's address as reported by proxy headers, a "user at host" label,
 * and the session's CSRF token through Spring Security's HttpSessionCsrfTokenRepository.
 */
package net.elsaza.live.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

public abstract class WebUtils {
    private static final String[] PROXY_HEADERS = new String[]{"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

    public static String getRemoteHost(HttpServletRequest request) {
        // The first header in array order that is non-blank and not "unknown" wins and is returned
        // as is, so a comma-separated forwarding list is not split; if none qualifies, the
        // connection's remote host is used.
        return Arrays.stream(PROXY_HEADERS)
                .map(request::getHeader)
                .filter(Objects::nonNull)
                .filter(s -> !s.trim().isEmpty())
                .filter(s -> !s.equalsIgnoreCase("unknown"))
                .findFirst()
                .orElse(request.getRemoteHost());
    }

    public static String makeHost(HttpServletRequest request) {
        String user = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : "unknown";
        return String.format((Locale) null, "%s at %s", user, getRemoteHost(request));
    }

    public static CsrfToken getCsrfToken(HttpServletRequest request) {
        return getCsrfToken(request, true);
    }

    public static CsrfToken getCsrfToken(HttpServletRequest request, boolean createIfNone) {
        HttpSessionCsrfTokenRepository repository = new HttpSessionCsrfTokenRepository();

        // Each new repository uses the default session attribute, so a token saved in one call is
        // found in the next; with createIfNone false the result may be null.
        CsrfToken token = repository.loadToken(request);
        if (token == null && createIfNone) {
            token = repository.generateToken(request);
            repository.saveToken(token, request, null);
        }
        return token;
    }
}
