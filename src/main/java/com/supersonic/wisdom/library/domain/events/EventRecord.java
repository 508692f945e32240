package com.supersonic.wisdom.library.domain.events;

/**
 * A stored event: its row id, the event and how many delivery tries it has had.
 */
public class EventRecord {
    public long id;
    public Event event;
    /**
     * Sent as given, but backups always store 1 whatever it was.
     */
    public int attempt;

    public EventRecord(long id, Event event, int attempt) {
        this.id = id;
        this.event = event;
        this.attempt = attempt;
    }
}
