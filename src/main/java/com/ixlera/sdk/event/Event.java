/*
 * Value object for a tracker event whose equality covers both action and properties, so buffered
 * events can be compared for duplicates.
 */
package com.ixlera.sdk.event;

import java.util.Map;
import java.util.Objects;

/**
 * A tracker event: an action and its properties. Two events with the same values are equal.
 */
public class Event {

    private final String action;

    private final Map<String, String> properties;

    public Event(String action, Map<String, String> properties) {
        this.action = action;
        this.properties = properties;
    }

    public String getAction() {
        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Event)) {
            return false;
        }
        Event event = (Event) o;
        // Objects.equals counts two null actions or two null maps as equal, and maps compare by
        // their entries, so insertion order does not matter.
        return Objects.equals(action, event.action) && Objects.equals(properties, event.properties);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal events always give equal hash
        // codes.
        return Objects.hash(action, properties);
    }

    @Override
    public String toString() {
        return "Event{action=" + action + ", properties=" + properties + "}";
    }
}
