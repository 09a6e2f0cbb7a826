/*
 * Contract for a persistent buffer of events that refuses duplicates on add and returns reads as
 * BufferedEvent, whose row ids let those same rows be removed later.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.eventsBuffer;

import com.ixlera.sdk.BufferedEvent;
import com.ixlera.sdk.event.Event;

import java.util.List;

public interface IInAppEventsBufferStorage {

    boolean addUniqueEvent(Event event);

    long getEventCount();

    List<BufferedEvent> getEvents();

    List<BufferedEvent> getEvents(int limit);

    void removeEvent(BufferedEvent eventToRemove);

    void removeEvents(List<BufferedEvent> eventList);

    void removeEvents();
}
