/*
 * Sends one maintenance change for an external service from a background thread and reports
 * whether it went through. loadInBackground picks applyRule when a rule was given and applyMode
 * otherwise. Each branch splits again on isTransducerType: transducer services keep their regex
 * entries inside each handler's regexps object, while other services keep them in a top-level
 * regexps object. Entries are edited by converting the Gson JSON to org.json and back before the
 * patch is sent, and the result is false only when a throw reaches a branch's outer catch.
 */
package com.gardevo.eva.fragments.menu

import android.content.Context
import androidx.loader.content.AsyncTaskLoader
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.gardevo.eva.network.model.request.NetExternalServicePatch
import com.gardevo.eva.network.model.request.NetExternalServiceTransducerPatch
import com.gardevo.eva.network.model.response.services.NetExternalService
import com.gardevo.eva.network.webservices.WebServicesFactory
import com.gardevo.eva.utils.LogWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MaintenanceModeLoader(
    private val fragment: MaintenanceComposeFragment,
    private val newRule: NetExternalService.NetRule? = null,
    private val theService: NetExternalService,
    private val mode: Boolean,
    context: Context
) : AsyncTaskLoader<Boolean?>(context) {

    /**
     * Forces a load only while canRun is set by the fragment; any other start of this loader runs
     * no request.
     */
    override fun onStartLoading() {
        super.onStartLoading()
        if (fragment.canRun) {
            forceLoad()
        }
    }

    /**
     * Clears canRun first, so the request counts as used even if it then fails.
     */
    override fun loadInBackground(): Boolean? {
        fragment.canRun = false

        return if (newRule != null) {
            applyRule(newRule)
        } else {
            applyMode()
        }
    }

    /**
     * Sets the status of the entry whose key equals rule.alarmTypeId and whose "re" equals
     * rule.rule, to "maintenance" when mode is true and "on" otherwise. All other entries are sent
     * back unchanged.
     */
    private fun applyRule(rule: NetExternalService.NetRule): Boolean? {
        return if (theService.isTransducerType) {
            try {
                val t = NetExternalServiceTransducerPatch()
                t.handlers = theService.handlers

                val n = t.handlers.size
                for (i in 0 until n) {
                    val jobj = JSONObject(t.handlers[i].toString())
                    val regexpsObj = jobj.opt("regexps")

                    // Handlers without a regexps object are sent back as they are.
                    if (regexpsObj is JSONObject) {
                        updateRegexps(jobj, rule)
                    }

                    // Converted back to a Gson object for the patch; any throw in this loop
                    // returns false before anything is sent.
                    val parsedObject = JsonParser().parse(jobj.toString()) as JsonObject
                    t.handlers[i] = parsedObject
                }

                WebServicesFactory.getInstance().wsTas
                    .maintenanceTransducerModeRule(theService.type, theService.name, t)

                true
            } catch (t1: Throwable) {
                LogWrapper.e(MaintenanceComposeFragment.TAG, "maintenanceModeCall", t1)
                false
            }
        } else {
            val t = NetExternalServicePatch()
            t.regexps = theService.regexps

            try {
                val jobj = JSONObject(t.regexps.toString())
                val itr = jobj.keys()

                while (itr.hasNext()) {
                    try {
                        val key = itr.next()
                        val ar = JSONArray(t.regexps[key].asJsonArray.toString())

                        for (j in 0 until ar.length()) {
                            // For example, with regexps {"7":[{"re":"^A","status":"on"}]}, a rule
                            // with alarmTypeId "7" and rule "^A" and mode true sets that entry's
                            // status to "maintenance".
                            if (key == rule.alarmTypeId && ar.getJSONObject(j).getString("re") == rule.rule) {
                                ar.getJSONObject(j).put("status", if (mode) "maintenance" else "on")
                            }
                        }

                        val parsedArray = JsonParser().parse(ar.toString()) as JsonArray
                        // add with an existing key replaces that key's array; a key that fails to
                        // parse is printed and keeps its old array.
                        t.regexps.add(key, parsedArray)
                    } catch (t1: Throwable) {
                        t1.printStackTrace()
                    }
                }

                WebServicesFactory.getInstance().wsTas
                    .maintenanceModeRule(theService.type, theService.name, t)
                true
            } catch (t1: Throwable) {
                LogWrapper.e(MaintenanceComposeFragment.TAG, "maintenanceModeCall", t1)
                false
            }
        }
    }

    /**
     * Applies the same matching as the non-transducer branch to one handler's regexps object,
     * editing it in place in jobj; a failing key is printed and skipped.
     */
    private fun updateRegexps(jobj: JSONObject, rule: NetExternalService.NetRule) {
        val itr = jobj.getJSONObject("regexps").keys()

        while (itr.hasNext()) {
            try {
                val key = itr.next()
                val ar = jobj.getJSONObject("regexps")!!.getJSONArray(key)

                for (j in 0 until ar.length()) {
                    if (key == rule.alarmTypeId && ar.getJSONObject(j).getString("re") == rule.rule) {
                        ar.getJSONObject(j).put("status", if (mode) "maintenance" else "on")
                    }
                }

                jobj.getJSONObject("regexps")!!.put(key, ar)
            } catch (t1: Throwable) {
                t1.printStackTrace()
            }
        }
    }

    /**
     * Switches a whole service. Transducers get every entry of every handler set to the one
     * status, and the patch is sent even if some handlers could not be edited. Other services use
     * the separate enable and disable calls.
     */
    private fun applyMode(): Boolean? {
        return if (theService.isTransducerType) {
            val t = NetExternalServiceTransducerPatch()
            t.handlers = theService.handlers

            val n = t.handlers.size
            for (i in 0 until n) {
                try {
                    val jobj = JSONObject(t.handlers[i].toString())
                    val itr = jobj.getJSONObject("regexps").keys()

                    while (itr.hasNext()) {
                        try {
                            val key = itr.next()
                            val ar = jobj.getJSONObject("regexps")!!.getJSONArray(key)

                            for (j in 0 until ar.length()) {
                                ar.getJSONObject(j).put("status", if (mode) "maintenance" else "on")
                            }

                            jobj.getJSONObject("regexps")!!.put(key, ar)
                        } catch (t1: Throwable) {
                            t1.printStackTrace()
                        }
                    }

                    val parsedObject = JsonParser().parse(jobj.toString()) as JsonObject
                    t.handlers[i] = parsedObject
                } catch (jsonException: JSONException) {
                    jsonException.printStackTrace()
                }
            }

            try {
                WebServicesFactory.getInstance().wsTas
                    .maintenanceTransducerModeRule(theService.type, theService.name, t)

                true
            } catch (t1: Throwable) {
                LogWrapper.e(MaintenanceComposeFragment.TAG, "maintenanceModeCall", t1)
                false
            }
        } else {
            try {
                val wsTas = WebServicesFactory.getInstance().wsTas

                if (mode) {
                    wsTas.enableMaintenanceModeConfig(theService.type, theService.name)
                } else {
                    wsTas.disableMaintenanceModeConfig(theService.type, theService.name)
                }
                true
            } catch (t: Throwable) {
                LogWrapper.e(MaintenanceComposeFragment.TAG, "maintenanceModeCall", t)
                false
            }
        }
    }
}
