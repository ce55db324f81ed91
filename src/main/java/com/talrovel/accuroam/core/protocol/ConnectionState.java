package com.talrovel.accuroam.core.protocol;

public enum ConnectionState {

    /**
     * The Wi-Fi radio is switched off.
     */
    WIFI_OFF,

    /**
     * The Wi-Fi radio is switched on, but it is not connected to a Wi-Fi network.
     */
    NOT_CONNECTED,

    /**
     * The Wi-Fi radio is attached to an unknown Wi-Fi network.
     */
    CONNECTED_UNKNOWN,

    /**
     * The Wi-Fi radio is attached to an AccuRoam Wi-Fi network.
     */
    CONNECTED_ACCUROAM,

    /**
     * The Wi-Fi radio is connected to an open user network.
     */
    CONNECTED_USER_OPEN,

    /**
     * The Wi-Fi radio is connected to a secured user network.
     */
    CONNECTED_USER_SECURE,

    /**
     * Authentication is in progress.
     */
    AUTHENTICATING,

    /**
     * Authentication has succeeded.
     */
    AUTHENTICATED,

    /**
     * Authentication has failed.
     */
    AUTHENTICATION_FAILED,

    /**
     * The user aborted authentication.
     */
    AUTHENTICATION_ABORTED;

    private static final ConnectionState[] accuroamStates = {
        ConnectionState.CONNECTED_ACCUROAM,
        ConnectionState.AUTHENTICATING,
        ConnectionState.AUTHENTICATED,
        ConnectionState.AUTHENTICATION_FAILED,
        ConnectionState.AUTHENTICATION_ABORTED };

    private static final ConnectionState[] offlineStates = {
        ConnectionState.WIFI_OFF,
        ConnectionState.NOT_CONNECTED };

    private static final ConnectionState[] connectedUserStates = {
        ConnectionState.CONNECTED_USER_OPEN,
        ConnectionState.CONNECTED_USER_SECURE,
        ConnectionState.AUTHENTICATED };

    public boolean isAccuroamSession() {
        return this.isIn(accuroamStates);
    }

    public boolean isIn(ConnectionState[] states) {
        for (int i = 0; i < states.length; i++) {
            if (this == states[i]) return true;
        }
        return false;
    }

}
