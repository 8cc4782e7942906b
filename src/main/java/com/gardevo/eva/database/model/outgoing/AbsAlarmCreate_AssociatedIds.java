/*
 * Base row holding one associated string id and a foreign back-reference to its DbAlarmCreate,
 * through which the parent's eager foreign collections find their rows.
 */
package com.gardevo.eva.database.model.outgoing;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;

public abstract class AbsAlarmCreate_AssociatedIds extends EvaDbEntity {

	@DatabaseField
	public String associatedId;

	@DatabaseField(foreign = true)
	public DbAlarmCreate alarm;

	@Override
	public Class<? extends EvaDbRelation> getLinkingClassFor(
			Class<? extends EvaDbEntity> cls) {
		return null;
	}
}
