// Stand-in server (for the app's tenant server): alarm types with their levels, info items and
// participation options, and the role-based access records (rbac) of the session user's role.
package standin.server;

final class AlarmTypesArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.list("/alarm_types", "alarm_types", "alarm_types", false, Routes.PLAIN);
        r.list("/alarm_types/alarm_levels", "alarm_levels", "alarm_levels", false, Routes.PLAIN);
        r.list("/alarm_types/info_items", "info_items", "info_items", false, Routes.PLAIN);
        r.list("/alarm_types/participation_options", "participation_options", "participation_options", false, Routes.PLAIN);
        r.list("/rbac", "rbac_records", "rbac_records", true,
                (c, rec) -> String.valueOf(c.role()).equals(State.str(rec, "_role")) ? State.view(rec) : null);
    }
}
