/*
 * Empty abstract class with no members, state or behavior.
 */
package com.gardevo.eva.activities;

public abstract class HomeActivity$$ExternalSyntheticApiModelOutline1 {}
