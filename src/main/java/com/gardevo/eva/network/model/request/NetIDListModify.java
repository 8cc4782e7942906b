/*
 * Builds a two-element JSON array of id strings in the form [adds, removes]. The id constructor
 * records one id for getArray, while the no-argument constructor creates sets that callers fill
 * and getMainArray reads. Each getter rebuilds array from scratch, so repeated calls do not
 * accumulate elements.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.JsonArray;

import java.util.HashSet;
import java.util.Set;

public class NetIDListModify {
    public String add;
    public String remove;
    public JsonArray array;

    public Set addList;
    public Set removeList;

    /**
     * getMainArray needs the other constructor, because this one leaves addList and removeList
     * null.
     */
    public NetIDListModify(int action, String id) {  // 0 -> add the id, otherwise -> remove it
        array = new JsonArray();
        if (action == 0) {
            add = id;
        } else {
            remove = id;
        }
    }

    /**
     * Because these are HashSets, duplicate ids collapse and their order in the output is
     * unspecified; add and remove stay null, so getArray gives [[],[]].
     */
    public NetIDListModify() {
        addList = new HashSet<String>();
        removeList = new HashSet<String>();
    }

    /**
     * Example: new NetIDListModify(0, "a").getArray() gives [["a"],[]], while action 1 gives
     * [[],["a"]].
     */
    public JsonArray getArray() {
        JsonArray addArray = new JsonArray();
        array = new JsonArray();
        if (add != null) {
            addArray.add(add);
        }
        JsonArray removeArray = new JsonArray();
        if (remove != null) {
            removeArray.add(remove);
        }
        array.add(addArray);
        array.add(removeArray);

        return array;
    }

    public JsonArray getMainArray() {
        JsonArray addArray = new JsonArray();
        array = new JsonArray();
        for (Object anAddList : addList) {
            // The cast expects only strings; any other element in the raw set fails with
            // ClassCastException.
            addArray.add((String) anAddList);
        }
        JsonArray removeArray = new JsonArray();
        for (Object aremoveList : removeList) {
            removeArray.add((String) aremoveList);
        }

        array.add(addArray);
        array.add(removeArray);
        return array;
    }
}
