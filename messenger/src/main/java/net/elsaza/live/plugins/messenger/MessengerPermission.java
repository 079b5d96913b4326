/*
 * Holds the two permission ids that Main registers and the REST endpoints require.
 */
package net.elsaza.live.plugins.messenger;

public class MessengerPermission {
    public static final String USE_MESSENGER = "USE_MESSENGER";
    public static final String CREATE_ROOMS = "CREATE_ROOMS";
}
