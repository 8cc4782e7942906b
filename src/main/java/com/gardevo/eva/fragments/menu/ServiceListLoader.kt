/*
 * Fetches the external services from the server in the background and keeps those with a valid
 * type, regex rules and no deleted mark. For each kept service, it adds one rule per entry of its
 * regexRules objects. The load starts as soon as the loader is started.
 */
package com.gardevo.eva.fragments.menu

import android.content.Context
import androidx.loader.content.AsyncTaskLoader
import com.gardevo.eva.network.model.response.services.NetExternalService
import com.gardevo.eva.network.webservices.WebServicesFactory

class ServiceListLoader(
    context: Context,
) : AsyncTaskLoader<List<NetExternalService?>?>(context) {

    override fun onStartLoading() {
        super.onStartLoading()
        forceLoad()
    }

    override fun loadInBackground(): List<NetExternalService?>? {
        val serviceList = ArrayList<NetExternalService?>()

        try {
            val services = WebServicesFactory.getInstance().wsTas.getESPAExternalServices()
            if (services != null && services.getItemsList() != null && services.getItemsList().isNotEmpty()) {
                for (netExternalService in services.getItemsList()) {
                    // Services failing any of these checks are left out of the result altogether.
                    if (netExternalService.isValidType() && netExternalService.hasRegexRules() && !netExternalService.deleted
                    ) {
                        for (jobj in netExternalService.regexRules) {
                            val itr = jobj.keys()
                            while (itr.hasNext()) {
                                try {
                                    val key = itr.next()
                                    val ar = jobj.getJSONArray(key)
                                    val len = ar.length()
                                    // Each entry adds a rule under the object's key, using its
                                    // "re" and "status" strings. A key whose value or entries
                                    // cannot be read is printed, and its remaining entries are
                                    // skipped.
                                    for (j in 0 until len) {
                                        netExternalService.addRule(
                                            key,
                                            ar.getJSONObject(j).getString("re"),
                                            ar.getJSONObject(j).getString("status")
                                        )
                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                            }
                        }
                        serviceList.add(netExternalService)
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            // Any throw while fetching or building returns null, which the fragment treats like an
            // empty list; a response with no items gives an empty list.
            return null
        }

        return serviceList
    }
}
