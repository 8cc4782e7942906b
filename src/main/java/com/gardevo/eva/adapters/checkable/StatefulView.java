/*
 * Item view that takes and reports its current state enum.
 */
package com.gardevo.eva.adapters.checkable;

public interface StatefulView<S extends Enum>
{
    void setState(S state);

    S getState();
}
