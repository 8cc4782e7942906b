/*
 * Abstract n:m link row between two EvaDbEntity types, naming the entity_id and related_id
 * columns; subclasses implement all four accessors, and the two getters return String rather than
 * entity objects.
 */
package com.gardevo.eva.database;

public abstract class EvaDbRelationLocalizable<A extends EvaDbEntity, B extends EvaDbEntity> extends EvaDbBaseObject {
    // column names
    public static final String CN_ENTITY_ID = "entity_id";
    public static final String CN_RELATED_ID = "related_id";

    // field names
    public static final String FN_RELATION_MAP = "manyToMany";

    public abstract String getMainEntity();
    public abstract String getRelatedEntity();
    public abstract void setRelatedEntity(final B entity);
    public abstract void setMainEntity(final A entity);
}
