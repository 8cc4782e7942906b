/*
 * Base for list-shaped network responses that carry a total and a timestamp: subclasses supply the
 * list through getItemsList, and isEmpty and size both treat a null list as empty, so callers need
 * no null check of their own.
 */
package com.gardevo.eva.network.model;

import java.util.Date;
import java.util.List;

public abstract class EvaNetBaseListWrapper<T> extends EvaNetBaseObject {

    public int total;
    public Date timestamp;

    public EvaNetBaseListWrapper() {
        // empty
    }


    /**
     * Subclasses may return null here; the two methods below handle that case.
     */
    public abstract List<T> getItemsList();

    public boolean isEmpty() {
        List<T> itemsList = getItemsList();
        return itemsList == null || itemsList.isEmpty();
    }

    public int size() {
        List<T> itemsList = getItemsList();
        return itemsList == null ? 0 : itemsList.size();
    }
}
