// Stand-in for the absent platform host: the user of the request being served on this thread.
package net.elsaza.live.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

/**
 * A logged user of the host: a user of the config. {@link #bind} binds it to the calling thread,
 * both here and in Spring's SecurityContextHolder (which EntityContextImpl reads).
 */
public final class RequestUser {
    private static final ThreadLocal<RequestUser> CURRENT = new ThreadLocal<>();

    private final String username;
    private final boolean superuser;
    private final String timeZone;
    private final Set<String> permissions;

    public RequestUser(HostConfig.UserConfig config) {
        this.username = config.username;
        this.superuser = config.superuser;
        this.timeZone = config.timeZone;
        this.permissions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (config.permissions != null)
            this.permissions.addAll(config.permissions);
    }

    public String username() {
        return username;
    }

    public String timeZone() {
        return timeZone;
    }

    public boolean hasAnyOf(String... authorities) {
        if (superuser)
            return true;
        for (String authority : authorities)
            if (permissions.contains(authority))
                return true;
        return false;
    }

    public static RequestUser current() {
        return CURRENT.get();
    }

    /**
     * Binds the user (or nobody, when null) to this thread until the returned scope is closed.
     */
    public static Scope bind(RequestUser user) {
        RequestUser savedUser = CURRENT.get();
        SecurityContext savedContext = SecurityContextHolder.getContext();

        CURRENT.set(user);
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        if (user != null) {
            List<GrantedAuthority> authorities = new ArrayList<>();
            for (String permission : user.permissions)
                authorities.add(new SimpleGrantedAuthority(permission));
            User details = new User(user.username, "", authorities);
            context.setAuthentication(new UsernamePasswordAuthenticationToken(details, null, authorities));
        }
        SecurityContextHolder.setContext(context);

        return () -> {
            if (savedUser == null)
                CURRENT.remove();
            else
                CURRENT.set(savedUser);
            SecurityContextHolder.setContext(savedContext);
        };
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
