/*
 * Shows the terms of use from a bundled raw page and stores the user's agreement choice in the
 * application. FragmentContent picks the raw resource from the host's extras and gives
 * TermsContent a callback; agreeing stores true, while refusing stores false and then logs out.
 * The fragment is subscribed to the event bus from onCreate to onDestroy. It announces its menu
 * title when created and again whenever a GetMenuData request arrives.
 */
package com.gardevo.eva.fragments.menu

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import androidx.compose.runtime.Composable
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.interfaces.IMenuParent
import com.gardevo.eva.utils.LogWrapper
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Compose-based Terms of Use fragment.
 */
class TermsComposeFragment : ComposeBaseFragment() {

    @JvmField
    var eventBus: EventBus? = EVApplication.mInstance.eventBus
    /**
     * Set from the hosting activity in onAttach; getRawResourceId and the logout path both read
     * it.
     */
    @JvmField
    var wizard: IMenuParent? = null
    /**
     * Passed unchanged in every UpdateMenuData event; nothing in this class changes it from 0.
     */
    @JvmField
    var fragmentPosition: Int = 0
    @JvmField
    var alterDialog: androidx.appcompat.app.AlertDialog? = null

    companion object {
        @JvmField
        val TAG = TermsComposeFragment::class.simpleName

        fun newInstance(): TermsComposeFragment = TermsComposeFragment()
    }

    @Composable
    override fun FragmentContent() {
        // The hosts getUrl names don't exist here: the page is the bundled one (getRawResourceId).
        val url: String? = null
        // getRawResourceId dereferences wizard with !!, so it throws unless onAttach has already
        // set it.
        val rawResourceId = getRawResourceId()
        // Read on each composition, but TermsContent uses it only to seed its saved state the
        // first time.
        val initialAgreed = EVApplication.mInstance.userAgreeDataPolicy()

        TermsContent(
            url = url,
            rawResourceId = rawResourceId,
            initialAgreed = initialAgreed,
            onAgreeChange = { agreed ->
                if (agreed) {
                    EVApplication.mInstance.setUserAgreeDataPolicy(true)
                } else {
                    EVApplication.mInstance.setUserAgreeDataPolicy(false)
                    // Prefers the host's own logout; the RequestLogout event is the fallback when
                    // no host is stored.
                    if (wizard != null) {
                        wizard!!.doLogout()
                    } else {
                        EVApplication.mInstance.eventBus.post(Event.RequestLogout())
                    }
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        eventBus?.apply {
            register(this@TermsComposeFragment)
            // Posted right after registering, so the menu shows this title without waiting for a
            // GetMenuData request.
            post(Event.UpdateMenuData(getString(R.string.terms_title), "TermsOfUse", fragmentPosition))
        }
    }

    fun getUrl(): String {
        val extras = wizard?.extras ?: ""
        return if (!extras.isBlank() && wizard?.extras == "unibi.hg") {
            "https://terms.example/static/terms/uni.html"
        } else {
            if (Locale.getDefault().language == "de") {
                "https://terms.example/static/terms/default_de.html"
            } else {
                "https://terms.example/static/terms/default.html"
            }
        }
    }

    /**
     * Only extras equal to the one fixed marker select the alternate page; empty or any other
     * extras fall back to R.raw.terms.
     */
    private fun getRawResourceId(): Int {
        return if (!TextUtils.isEmpty(wizard!!.extras)) {
            if (wizard!!.extras == "unibi.hg") {
                R.raw.terms_uni_bielefeld
            } else {
                R.raw.terms
            }
        } else {
            R.raw.terms
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at once with IllegalStateException when the host lacks IMenuParent, so wizard is
        // never left null after a successful attach.
        val parent = context as? IMenuParent
            ?: throw IllegalStateException("Hosting Activity must implement IMenuParent")
        wizard = parent
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.GetMenuData) {
        try {
            // The subscription lasts until onDestroy, so an event can arrive while the fragment is
            // detached, when getString would fail.
            if (!isAdded) {
                return
            }

            eventBus?.post(Event.UpdateMenuData(getString(R.string.terms_title), "TermsOfUse", fragmentPosition))
        } catch (ex: Throwable) {
            LogWrapper.e("Imprint", "Imprint", ex)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Balances the register call in onCreate, so the bus keeps no reference to a destroyed
        // fragment.
        eventBus?.unregister(this)
        if (alterDialog != null && alterDialog!!.isShowing) {
            alterDialog!!.dismiss()
            alterDialog = null
        }
    }
}
