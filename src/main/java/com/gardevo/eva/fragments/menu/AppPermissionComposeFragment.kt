package com.gardevo.eva.fragments.menu

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.utils.LogWrapper
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AppPermissionComposeFragment : ComposeBaseFragment() {

    /**
     * Sent with every UpdateMenuData; no code here changes it from 0.
     */
    private var fragmentPosition = 0
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus

    /**
     * Held by the fragment so recomposition keeps them; Compose redraws when they are cleared or
     * filled.
     */
    private val systemPermissions = mutableStateListOf<AppPermission>()
    private val accessPermissions = mutableStateListOf<AppPermission>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy. EventBus accepts this only because
        // onEventMainThread carries @Subscribe.
        eventBus?.register(this)
        eventBus?.post(
            Event.UpdateMenuData(getString(R.string.app_permission_title), "APP-Permission", fragmentPosition)
        )
    }

    @SuppressLint("RestrictedApi")
    @Composable
    override fun FragmentContent() {
        val context = requireContext()

        // Runs once when the content first enters composition. onResume reloads again, so changes
        // made in system settings show up on return.
        LaunchedEffect(Unit) {
            reloadPermissions(context, systemPermissions, accessPermissions)
        }

        AppPermissionContent(
            systemItems = systemPermissions,
            accessItems = accessPermissions,
            modifier = Modifier.fillMaxWidth()
        )
    }

    override fun onResume() {
        super.onResume()
        // Tied to the view lifecycle, so the reload is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            reloadPermissions(context, systemPermissions, accessPermissions)
        }
    }

    fun reloadPermissions(
        context: Context,
        systemPermissions: SnapshotStateList<AppPermission>,
        accessPermissions: SnapshotStateList<AppPermission>,
    ) {
        val (systemPermissionsNew, accessPermissionsNew) = getAllAppPermissions(context)
        // The whole contents are replaced, so removed permissions disappear and the order follows
        // getAllAppPermissions.
        systemPermissions.clear()
        systemPermissions += systemPermissionsNew
        accessPermissions.clear()
        accessPermissions += accessPermissionsNew
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus?.unregister(this)
    }

    companion object {
        fun newInstance(): AppPermissionComposeFragment {
            return AppPermissionComposeFragment()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData?) {
        // getString needs an attached fragment, so requests that arrive while detached are
        // ignored.
        if (isAdded) {
            try {
                eventBus?.post(
                    Event.UpdateMenuData(getString(R.string.app_permission_title), "APP-Permission", fragmentPosition)
                )
            } catch (t: Throwable) {
                LogWrapper.e("AppPermission", "updateProfile", t)
            }
        }
    }
}
