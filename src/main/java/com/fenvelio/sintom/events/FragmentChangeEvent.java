/*
 * Immutable request to show a fragment of a given type, with extra data and flags for the back
 * stack, state loss and refresh; the shorter constructors set the missing flags to false.
 */
package com.fenvelio.sintom.events;

/**
 * Eventbus message to change UI
 */
public class FragmentChangeEvent {
    public final int fragmentType;
    /**
     * The array is stored as given, so the caller and the receiver share the same array.
     */
    public final Object[] extraData;
    public final boolean addToBackStack;
    public final boolean allowStateLoss;
    public final boolean noRefresh;
    public FragmentChangeEvent( final int fragmentType, final Object[] extraData, final boolean addToBackStack, final boolean allowStateLoss, final boolean noRefresh) {
        this.fragmentType = fragmentType;
        this.extraData = extraData;
        this.addToBackStack = addToBackStack;
        this.allowStateLoss = allowStateLoss;
        this.noRefresh = noRefresh;
    }

    public FragmentChangeEvent( final int fragmentType, final Object[] extraData, final boolean addToBackStack, final boolean allowStateLoss) {
        this.fragmentType = fragmentType;
        this.extraData = extraData;
        this.addToBackStack = addToBackStack;
        this.allowStateLoss = allowStateLoss;
        this.noRefresh = false;
    }

    /**
     * Three-argument form: allowStateLoss and noRefresh are both false.
     */
    public FragmentChangeEvent( final int fragmentType, final Object[] extraData, final boolean addToBackStack) {
        this.fragmentType = fragmentType;
        this.extraData = extraData;
        this.addToBackStack = addToBackStack;
        this.allowStateLoss = false;
        this.noRefresh = false;
    }

    /**
     * An int extra is boxed into a one-element array, so passing 42 gives extraData with an
     * Integer 42 at index 0, read the same way as with the array forms.
     */
    public FragmentChangeEvent( final int fragmentType, final int extraData, final boolean addToBackStack) {
        this.fragmentType = fragmentType;
        this.extraData = new Object[] {extraData};
        this.addToBackStack = addToBackStack;
        this.allowStateLoss = false;
        this.noRefresh = false;
    }

    /**
     * Same wrapping as above, with both flags supplied by the caller.
     */
    public FragmentChangeEvent( final int fragmentType, final int extraData, final boolean addToBackStack, final boolean allowStateLoss, final boolean noRefresh) {
        this.fragmentType = fragmentType;
        this.extraData = new Object[] {extraData};
        this.addToBackStack = addToBackStack;
        this.allowStateLoss = allowStateLoss;
        this.noRefresh = noRefresh;
    }
}
