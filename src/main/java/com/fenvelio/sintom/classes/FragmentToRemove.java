/*
 * Immutable pair of a fragment type and an inclusive value, both set at construction.
 */
package com.fenvelio.sintom.classes;

public class FragmentToRemove {
    public final int fragmentType;
    public final int inclusive;

    public FragmentToRemove(int fragmentType, int inclusive) {
        this.fragmentType = fragmentType;
        this.inclusive = inclusive;
    }
}
