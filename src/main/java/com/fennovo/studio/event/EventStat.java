package com.fennovo.studio.event;

/**
 * A conversion or completion event for a record id. Type: -1 progress (count = percent), 0 end,
 * an error code on failure; (id, -1, -100) announces a finished download.
 */
public class EventStat {
    private final long id;
    private final int count;
    private final int type;

    public EventStat(Long id, int count, int type) {
        this.id = id;
        this.count = count;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }
}
