package com.dordavia.sling.util;

/** The state of the connection to the chat server, as the connection events carry it. */
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTED,
    DISCONNECTED
}
