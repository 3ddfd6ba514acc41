package com.zalretor.edge.core.mqbus.base;

/**
 * A message a caller sends over the bus: an id and the caller's content.
 */
public class EdgeMessage {
    private final String id;
    private final Object payload;

    public EdgeMessage(String id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public Object getPayload() {
        return payload;
    }
}
