package net.elsaza.live;

/**
 * The user of the current request. The platform gives one instance to each plugin
 * ({@code live.auth().getLoggedUser()}); each call answers for the request being served on the
 * calling thread.
 */
public interface LoggedUser {
    /**
     * The current user, or null outside of a request.
     */
    UserDef getUser();

    /**
     * The time zone of the current user (an id such as "America/Sao_Paulo"), or null when unknown.
     */
    String getTimeZone();

    /**
     * Whether the current user holds at least one of the given permissions (authorities).
     * Superusers hold them all.
     */
    boolean hasAnyOf(String... authorities);
}
