package net.elsaza.live;

import org.springframework.security.core.context.SecurityContext;

/**
 * Gives the security context of the current caller.
 */
public interface SecurityContextFactory {
    SecurityContext getContext();
}
