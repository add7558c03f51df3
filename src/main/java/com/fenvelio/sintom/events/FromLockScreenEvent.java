/*
 * Holds the fragment type to open on resume after the lock screen, plus its extra data array.
 */
package com.fenvelio.sintom.events;

public class FromLockScreenEvent {
    public final int openFragmentOnResume;
    public final Object[] arrExtra;

    public FromLockScreenEvent(int openFragmentOnResume, Object[] arrExtra) {
        this.openFragmentOnResume = openFragmentOnResume;
        this.arrExtra = arrExtra;
    }
}
