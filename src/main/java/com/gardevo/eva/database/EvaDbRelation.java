package com.gardevo.eva.database;

import com.j256.ormlite.field.DatabaseField;

import java.util.Locale;

/**
 * Relation between main entity and related entity - uses serverIds, not ints.
 *
 * @param <A> main entity
 * @param <B> a related items entity
 */
public abstract class EvaDbRelation<A extends EvaDbEntity, B extends EvaDbEntity> extends EvaDbBaseObject {

    // column names
    public static final String CN_ENTITY_ID = "entity_id";
    public static final String CN_RELATED_ID = "related_id";
    public static final String CN_SERVER_ENTITY_ID = "server_entity_id";
    public static final String CN_SERVER_RELATED_ID = "server_related_id";

    // field names
    public static final String FN_RELATION_MAP = "manyToMany";

    // DB fields
    @DatabaseField(columnName = CN_SERVER_ENTITY_ID, index = true)
    protected String serverEntityId;

    @DatabaseField(columnName = CN_SERVER_RELATED_ID, index = true)
    protected String serverRelatedId;


    /**
     * Returns the main entity from the relationship.
     */
    public abstract A getMainEntity();

    /**
     * Returns the related entity from the relationship.
     */
    public abstract B getRelatedEntity();

    /**
     * Sets the related entity of this relation using its server id.
     */
    public void setRelatedEntity(final B relatedEntity) {
        // Stores the entity's server id, not its _id. A null entity throws NullPointerException.
        serverRelatedId =  relatedEntity.id;
    }

    /**
     * Sets the main entity of this relation using its server id.
     */
    public void setMainEntity(A mainEntity) {
        serverEntityId = mainEntity.id;
    }

    /**
     * Returns the main entitys server id.
     */
     public String getMainEntityServerId() {
        return serverEntityId;
    }

    /**
     * Returns the related entitys server id.
     */
    public String getRelatedEntityServerId() {
        return serverRelatedId;
    }

    /**
     * Helper function for creating the SQL for a cascade delete.
     * Builds two triggers that delete the rows of the relation table when a main or related entity is deleted.
     *
     * @param relationClazz
     *     relation table used to join the two other tables by an n:m relation
     * @param mainEntity
     *     entity whose deletion removes the relation rows referencing it by entity_id
     * @param relatedEntity
     *     entity whose deletion removes the relation rows referencing it by related_id
     */
    public static String createTriggerForCascadeDelete(final Class<? extends EvaDbRelation> relationClazz, final Class<? extends EvaDbEntity> mainEntity, final Class<? extends EvaDbEntity> relatedEntity) {
        // Table names are the simple class names lowercased with Locale.ENGLISH, so the result
        // does not depend on the device locale. Example: relation FooBar, main Foo, related Bar
        // gives trigger fkd_foobar on foo deleting foobar rows where entity_id = OLD._id, and
        // fkd_foobar_reverted on bar deleting them by related_id.
        final String createDeleteTriggerTemplate = "CREATE TRIGGER fkd_%1$s  BEFORE DELETE ON %2$s  FOR EACH ROW BEGIN      DELETE from %1$s WHERE entity_id = OLD._id;  END;";
        final String createDeletedTriggerTemplateReverted = "CREATE TRIGGER fkd_%1$s_reverted  BEFORE DELETE ON %2$s  FOR EACH ROW BEGIN      DELETE from %1$s WHERE related_id = OLD._id;  END;";
        // The two CREATE TRIGGER statements are returned in one string. Trigger names come only
        // from the relation class, so each relation class can register them once.
        String createTrigger = String.format(Locale.ENGLISH, createDeleteTriggerTemplate, relationClazz.getSimpleName().toLowerCase(Locale.ENGLISH),
                mainEntity.getSimpleName().toLowerCase(Locale.ENGLISH)) + "  " +
                String.format(Locale.ENGLISH, createDeletedTriggerTemplateReverted, relationClazz.getSimpleName().toLowerCase(Locale.ENGLISH),
                relatedEntity.getSimpleName().toLowerCase(Locale.ENGLISH));

        return createTrigger;
    }
}
