/*
 * Pairs a decoded event with the _id of the TrackerEvent row it came from;
 * EventMapper.toBufferedEvents builds these from a cursor.
 */
package com.ixlera.sdk;

import com.ixlera.sdk.event.Event;

/**
 * An event as stored in the events buffer, with its row id.
 */
public class BufferedEvent {
    private final long id;

    private final Event event;

    public BufferedEvent(long id, Event event) {
        this.id = id;
        this.event = event;
    }

    public long getId() {
        return id;
    }

    public Event getEvent() {
        return event;
    }
}
