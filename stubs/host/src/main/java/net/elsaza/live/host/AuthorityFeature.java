// Stand-in for the absent platform host: enforces @NeedsAuthority on the plugins' REST resources.
package net.elsaza.live.host;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;

/**
 * A method (or its class) marked @NeedsAuthority answers 403 unless the logged user is a superuser
 * or holds one of the names; every other method only needs a logged user, as the Basic
 * authentication in front of it gives.
 */
public class AuthorityFeature implements DynamicFeature {
    @Override
    public void configure(ResourceInfo info, FeatureContext context) {
        Method method = info.getResourceMethod();
        if (method == null || method.isAnnotationPresent(NeedsNoAuthority.class))
            return;
        NeedsAuthority needs = method.getAnnotation(NeedsAuthority.class);
        if (needs == null && info.getResourceClass() != null && !info.getResourceClass().isAnnotationPresent(NeedsNoAuthority.class))
            needs = info.getResourceClass().getAnnotation(NeedsAuthority.class);
        if (needs != null)
            context.register(new Check(needs.value()));
    }

    @Priority(Priorities.AUTHORIZATION)
    private static final class Check implements ContainerRequestFilter {
        private final String[] names;

        private Check(String[] names) {
            this.names = names;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            RequestUser user = RequestUser.current();
            if (user == null) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            } else if (!user.hasAnyOf(names)) {
                request.abortWith(Response.status(Response.Status.FORBIDDEN)
                        .entity("Needs one of " + Arrays.toString(names)).type("text/plain").build());
            }
        }
    }
}
