/*
 * Implementers each return a fixed field name string for their model, for example "alarm" or
 * "user".
 */
package com.gardevo.eva.network.model;

public interface IEvaNetCreateObjectWrapper {

    String getObjectWrapperFieldName();
}
