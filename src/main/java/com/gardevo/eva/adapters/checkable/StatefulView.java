package com.gardevo.eva.adapters.checkable;

public interface StatefulView
{
    /**
     * Receives null when the item has no checked state.
     */
    void setState(Enum state);
}
