/*
 * Asks for a view refresh, holding the fragment instance itself, whether the request comes from a
 * sync, extra data and whether state loss is allowed.
 */
package com.fenvelio.sintom.events;

import com.fenvelio.sintom.fragments.SintomFragment;

/**
 * Eventbus class to refresh a view.
 */
public class RefreshViewEvent {
    public final SintomFragment fragment;
    public final boolean fromSync;
    public final Object[] extraData;
    public final boolean allowStateLoss;

    public RefreshViewEvent(final SintomFragment fragment, final boolean fromSync, final Object[] extraData, final boolean allowStateLoss) {
        this.fragment = fragment;
        this.fromSync = fromSync;
        this.extraData = extraData;
        this.allowStateLoss = allowStateLoss;
    }
}
