/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.gardevo.eva.activities;

public abstract class SyntheticApiModelOutline {}
