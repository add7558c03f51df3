/*
 * Immutable message naming the fragment type that is current when a back-stack pop is requested.
 */
package com.fenvelio.sintom.events;

public class PopBackStackEvent {
    public final int currentFragmentType;
    public PopBackStackEvent(final int currentFragmentType) {
        super();
        this.currentFragmentType = currentFragmentType;
    }
}
