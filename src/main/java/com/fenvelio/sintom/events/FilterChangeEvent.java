/*
 * Immutable message carrying a view id, a filter id for that view and free-form filter text for a
 * receiver that changes the UI.
 */
package com.fenvelio.sintom.events;

/**
 * Eventbus message to change UI
 */
public class FilterChangeEvent {
    public final int view;
    public final int viewFilter;
    public final String filterData;

    public FilterChangeEvent(final int view, final int viewFilter, final String filterData) {
        this.view = view;
        this.viewFilter = viewFilter;
        this.filterData = filterData;
    }
}
