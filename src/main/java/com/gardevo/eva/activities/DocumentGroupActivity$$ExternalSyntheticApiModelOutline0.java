/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.gardevo.eva.activities;

public abstract class DocumentGroupActivity$$ExternalSyntheticApiModelOutline0 {
}
