/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvelio.sintom.dao.adapters;

public class RelationAdapter {
}
