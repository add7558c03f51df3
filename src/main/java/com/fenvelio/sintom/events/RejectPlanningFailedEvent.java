/*
 * Immutable notice that rejecting a planning failed, carrying the planning id and the sync type.
 */
package com.fenvelio.sintom.events;

public class RejectPlanningFailedEvent {
    public final long planningId;
    public final int syncType;

    public RejectPlanningFailedEvent(final long planningId, final int syncType) {
        this.planningId = planningId;
        this.syncType = syncType;
    }
}
