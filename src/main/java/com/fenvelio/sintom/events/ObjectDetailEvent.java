/*
 * Immutable request for an object's details by id; the one-argument constructor sets
 * fromStartRound to false.
 */
package com.fenvelio.sintom.events;

public class ObjectDetailEvent {
    public final long id;
    public final boolean fromStartRound;

    public ObjectDetailEvent(final long id) {
        this.id = id;
        this.fromStartRound = false;
    }

    public ObjectDetailEvent(final long id, final boolean fromStartRound) {
        this.id = id;
        this.fromStartRound = fromStartRound;
    }
}
