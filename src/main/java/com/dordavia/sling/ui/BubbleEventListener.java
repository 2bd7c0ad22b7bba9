package com.dordavia.sling.ui;

/**
 * Carries chat events to the conversation list: the chat bubbles' taps (6 play/pause, 7 image,
 * 9 audio seek started, 10 audio seek done) and the chat screen's notices (1 keyboard shown or
 * hidden, 4/5 recording started/stopped, 8 a pending message).
 */
public interface BubbleEventListener {

    void onBubbleEvent(int eventId, Object eventObject);
}
