/*
 * Maps a site's profile to the "dblocation" table: company, namespace, name, logo path, map
 * coordinates and one boolean flag per optional module. Its settings live in a separate row of the
 * settings table and are loaded with it through a foreign reference.
 */
package com.gardevo.eva.database.model.location;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DbLocation.TABLE_NAME)
public class DbLocation extends EvaDbEntity {

    public static final String TABLE_NAME = "dblocation";

    @DatabaseField
    public String company;

    @DatabaseField
    public String namespace;

    @DatabaseField
    public String name;

    @DatabaseField
    public String logoPath;

    /**
     * foreignAutoRefresh makes ORMLite run a second query to fill in the whole settings object
     * whenever a location is read, rather than leaving only its id set.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public DbLocationSettings settings;

    @DatabaseField
    public boolean userAgreeDataPolicy;

    @DatabaseField
    public boolean hasVoiceModule;

    @DatabaseField
    public boolean hasConferenceCall;

    @DatabaseField
    public boolean hasMachineTranslation;

    @DatabaseField
    public boolean hasInterventionService;

    @DatabaseField
    public boolean hasSOSModule;

    @DatabaseField
    public boolean hasPatrolRoundModule;

    @DatabaseField
    public boolean hasHeartbeatModule;

    @DatabaseField
    public boolean hasEvacuationModule;

    @DatabaseField
    public boolean hasVisitorModule;

    @DatabaseField
    public boolean hasSMSModule;

    @DatabaseField
    public boolean hasAnnouncementsModule;

    /**
     * Primitive doubles default to 0.0, so a row saved without coordinates cannot be told apart
     * from one at latitude 0, longitude 0.
     */
    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> type) {
        // No attached relations.
        return null;
    }
}
