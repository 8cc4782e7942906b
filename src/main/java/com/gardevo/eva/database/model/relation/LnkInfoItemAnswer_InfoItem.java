/*
 * Link row joining a DbInfoItem (entity_id) to a DbInfoItemAnswer (related_id). Both columns are
 * indexed foreign keys marked uniqueCombo, so an item and answer pair makes up the row's
 * uniqueness rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkInfoItemAnswer_InfoItem extends
		EvaDbRelation<DbInfoItem, DbInfoItemAnswer> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbInfoItem infoItem;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbInfoItemAnswer infoItemAnswer;

	/**
	 * Setters update the superclass and then the annotated field the ORM writes, so both must go
	 * through these methods.
	 */
	public void setRelatedEntity(DbInfoItemAnswer infoItemAnswer) {
		super.setRelatedEntity(infoItemAnswer);
		this.infoItemAnswer = infoItemAnswer;
	}

	public DbInfoItemAnswer getRelatedEntity() {
		return infoItemAnswer;
	}

	public void setMainEntity(DbInfoItem infoItem) {
		super.setMainEntity(infoItem);
		this.infoItem = infoItem;
	}

	public DbInfoItem getMainEntity() {
		return infoItem;
	}
}
