package com.dordavia.sling.util;

/** The state of the app's connection to its server, as ConnectionManager posts it. */
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECONNECTED
}
