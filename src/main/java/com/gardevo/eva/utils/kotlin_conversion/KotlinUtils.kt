/*
 * Builds a second DbUser from an existing one by creating it with the no-argument constructor and
 * assigning the receiver's listed properties to it one by one.
 */
package com.gardevo.eva.utils.kotlin_conversion

import com.gardevo.eva.database.model.DbUser

/**
 * Any property not assigned below keeps whatever DbUser() sets, so a property added to DbUser
 * carries over only if it is listed here.
 */
fun DbUser.copy(): DbUser {
    val result = DbUser()
    result.id = this.id
    result.firstName = this.firstName
    result.lastName = this.lastName
    result.email = this.email
    result.phone = this.phone
    result.cell = this.cell
    result.callType = this.callType
    result.smsType = this.smsType
    result.position = this.position
    result.department = this.department
    result.role = this.role
    result.sortKey = this.sortKey
    result.title = this.title
    result.phone = this.phone
    result.additionalInformation = this.additionalInformation
    result.externalId = this.externalId
    result.language = this.language
    result.companyName = this.companyName
    result.locationName = this.locationName
    return result
}
