/*
 * Saves a checked-in flag and a new planned end time for a visitor on the server, then fetches
 * that visitor again by external ID.
 */
package com.gardevo.eva.fragments.menu

import com.gardevo.eva.network.model.response.user.NetVisitor
import com.gardevo.eva.network.model.response.user.NetVisitorObject
import com.gardevo.eva.network.webservices.WebServicesFactory

suspend fun checkInVisitor(
    visitor: NetVisitor,
    endTime: NetVisitor.PlannedEndTime
): NetVisitor? {
    // Only the checked-in flag and the end time are set on this new object, which carries the
    // change.
    val newVisitor = NetVisitor()
    newVisitor.checkedIn = true
    newVisitor.planedEndTime = endTime

    WebServicesFactory.getInstance().wsTas.visitorTimeChange(visitor.id, NetVisitorObject().also {
        it.visitor = newVisitor
    })
    // Get the updated visitor data.
    val updatedVisitor = WebServicesFactory.getInstance().wsTas.getVisitorByExtID(visitor.externalId)
    // Null when the lookup returns no response object.
    return updatedVisitor?.visitor
}
