/*
 * Lets checkable adapters map an item to its position.
 */
package com.gardevo.eva.adapters.checkable;

public interface CheckableItemsAdapterTarget {
    int indexOf(Object item);
}
