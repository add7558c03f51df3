/*
 * Immutable message about a round: its status, its id, an optional callback and whether state loss
 * is allowed.
 */
package com.fenvelio.sintom.events;

/**
 * Eventbus class for round changes
 */
public class RoundChangeEvent {
    public final int status;
    public final int roundId;
    public final Runnable func;
    public final boolean allowStateLoss;
    public RoundChangeEvent(final int status, final int roundId, final Runnable func, final boolean allowStateLoss) {
        this.status = status;
        this.roundId = roundId;
        this.func = func;
        this.allowStateLoss = allowStateLoss;

    }
    /**
     * The short form leaves func null and allowStateLoss false, so receivers must check func
     * before running it.
     */
    public RoundChangeEvent(final int status, final int roundId) {
        this.status = status;
        this.roundId = roundId;
        this.func = null;
        this.allowStateLoss = false;
    }
}
