package com.shared.core.events;

public interface EventListener {

    /** Handles an event posted on a channel the listener registered on. */
    int onEvent(int event, Object data);
}
