/*
 * Carries one flag, false by default, for whether ready alarm types exist.
 */
package com.gardevo.eva.dto;

public final class CanCreateAlarmsDTO {
    public boolean hasReadyAlarmTypes = false;
}
