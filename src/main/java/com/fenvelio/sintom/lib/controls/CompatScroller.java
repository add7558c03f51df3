/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.fenvelio.sintom.lib.controls;

public class CompatScroller {
}
