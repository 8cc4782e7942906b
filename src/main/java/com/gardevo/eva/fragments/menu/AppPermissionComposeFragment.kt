/*
 * Lists the app's special-access and runtime permissions as two groups of toggle rows.
 * getAllAppPermissions reads each grant state from the system and builds both lists.
 * reloadPermissions copies them into the fragment's snapshot lists on first composition and again
 * on every onResume, so returning from a settings screen refreshes the toggles. A toggle never
 * grants anything itself; it only opens a system settings screen. The fragment also registers on
 * the event bus and posts its menu title when created and whenever a GetMenuData event arrives.
 */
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
import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaToggle

class AppPermissionComposeFragment : ComposeBaseFragment() {

    /**
     * Never changed from 0; it is sent with every menu title update.
     */
    private var fragmentPosition = 0
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus

    /**
     * Snapshot lists, so replacing their contents redraws the cards. This one holds special
     * access; accessPermissions holds runtime permissions.
     */
    private val systemPermissions = mutableStateListOf<AppPermission>()
    private val accessPermissions = mutableStateListOf<AppPermission>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy. greenrobot EventBus needs the @Subscribe
        // method below for registration to succeed.
        eventBus?.register(this)
        // Posts the title once at creation; later requests are answered by onEventMainThread.
        eventBus?.post(
            Event.UpdateMenuData(getString(R.string.app_permission_title), "APP-Permission", fragmentPosition)
        )
    }

    @SuppressLint("RestrictedApi")
    @Composable
    override fun FragmentContent() {
        val context = requireContext()

        // Runs once when the content enters composition. On first display onResume also loads, so
        // the lists may be filled twice; each load clears before adding, so no entry repeats.
        LaunchedEffect(Unit) {
            reloadPermissions(context, systemPermissions, accessPermissions)
        }

        AppPermissionContent(
            firstPermissions = systemPermissions,
            secondPermissions = accessPermissions,
            modifier = Modifier.fillMaxWidth()
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up any change the user made in a settings screen opened
        // by a toggle. The coroutine is tied to the view lifecycle and is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            reloadPermissions(context, systemPermissions, accessPermissions)
        }
    }

    /**
     * Replaces each list's contents with a fresh read rather than merging, so a changed permission
     * shows its new checked state and nothing is doubled.
     */
    fun reloadPermissions(
        context: Context,
        systemPermissions: SnapshotStateList<AppPermission>,
        accessPermissions: SnapshotStateList<AppPermission>,
    ) {
        val (systemPermissionsNew, accessPermissionsNew) = getAllAppPermissions(context)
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

    /**
     * Answers a menu data request by posting the title again. isAdded guards getString, which
     * needs an attached fragment, and any failure is logged. The event's contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData?) {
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

/**
 * Draws two bordered cards in a LazyColumn, one item per card, with one row for each permission in
 * list order. An empty list still draws its card with only the border and padding. id and enabled
 * are not used here.
 */
@Composable
fun AppPermissionContent(
    firstPermissions: List<AppPermission>,
    secondPermissions: List<AppPermission>,
    modifier: Modifier
) {
    LazyColumn(
        modifier = modifier.background(EVAlarmTheme.colors.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        EVAlarmTheme.colors.primary,
                        RoundedCornerShape(16.dp)
                    )
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                for (permission in firstPermissions) {
                    AppPermissionItem(
                        title = stringResource(permission.title),
                        checked = permission.checked,
                        onToggle = permission.onToggle,
                        iconRes = permission.iconRes
                    )
                }
            }
        }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        EVAlarmTheme.colors.primary,
                        RoundedCornerShape(16.dp)
                    )
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                for (permission in secondPermissions) {
                    AppPermissionItem(
                        title = stringResource(permission.title),
                        checked = permission.checked,
                        onToggle = permission.onToggle,
                        iconRes = permission.iconRes
                    )
                }
            }
        }
    }
}

/**
 * One row: the icon, the title filling the free width through weight, then the toggle. checked is
 * shown as passed in, and a change goes straight to onToggle.
 */
@Composable
fun AppPermissionItem(
    title : String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    iconRes: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 14.dp)
                .size(24.dp),
            contentScale = ContentScale.Fit
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = EVAlarmTheme.colors.onSurface,
                style = EVAlarmTheme.typography.bodyLarge
            )
        }
        EvaToggle(
            checked = checked,
            onCheckedChange = onToggle,
            modifier = Modifier.padding(start = 16.dp)
        )
    }
}

/**
 * Builds both lists in a fixed order from current grant states. The first list holds notifications
 * from API 33, overlay, battery optimisation, do-not-disturb access, and auto-revoke from API 30.
 * The second holds location, camera, microphone, storage, call, and physical activity from API 29.
 * On API 31 that gives 4 and 6 rows; on API 33, 5 and 6. Every onToggle ignores its Boolean and
 * opens a settings screen.
 */
@RequiresApi(Build.VERSION_CODES.M)
fun getAllAppPermissions(context: Context): Pair<List<AppPermission>, List<AppPermission>> {
    val firstPermissions = mutableListOf<AppPermission>()
    val secondPermissions = mutableListOf<AppPermission>()

    // System services for the battery and do-not-disturb checks below.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
        // notifications row.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        firstPermissions += AppPermission(
            id = "notifications",
            title = R.string.notifications,
            iconRes = R.drawable.ic_notfication,
            checked = granted,
            onToggle = { openAppSettings(context) }
        )
    }

    run {
        // Checked once the user has allowed drawing over other apps. The toggle opens that screen
        // for the package from context.packageName.
        val granted = android.provider.Settings.canDrawOverlays(context)
        firstPermissions += AppPermission(
            id = "overlay",
            title = R.string.overlay_permission,
            iconRes = R.drawable.ic_overlay,
            checked = granted,
            onToggle = {
                context.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            }
        )
    }

    run {
        // Checked means the app is exempt from battery optimisation. The toggle opens the general
        // exemption list, not a page for this app.
        val granted = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        firstPermissions += AppPermission(
            id = "battery",
            title = R.string.battery_optimisation,
            iconRes = R.drawable.ic_battery,
            checked = granted,
            onToggle = {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        )
    }

    run {
        // Checked when do-not-disturb policy access is granted.
        val granted = notificationManager.isNotificationPolicyAccessGranted
        firstPermissions += AppPermission(
            id = "dnd_access",
            title = R.string.disturb_access,
            iconRes = R.drawable.ic_dnd,
            checked = granted,
            onToggle = {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            }
        )
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // True when the app is exempt from having unused permissions removed, so checked means
        // exempt.
        val granted = context.packageManager.isAutoRevokeWhitelisted
        firstPermissions += AppPermission(
            id = "revoke_unused",
            title = R.string.revoke_unused_permission,
            iconRes = R.drawable.ic_auto_revoke,
            checked = granted,
            onToggle = { openAppSettings(context) }
        )
    }

    // Checked only when both coarse and fine location are granted; coarse alone shows as off.
    val locationPermission = AppPermission(
        id = "location",
        title = R.string.sos_location,
        iconRes = R.drawable.ic_location,
        checked = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
        onToggle = { openAppSettings(context) }
    )

    val cameraPermission = AppPermission(
        id = "camera",
        title = R.string.camera,
        iconRes = R.drawable.ic_camera,
        checked = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        onToggle = { openAppSettings(context) }
    )

    val microphonePermission = AppPermission(
        id = "microphone",
        title = R.string.mic,
        iconRes = R.drawable.ic_microphone,
        checked = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        onToggle = { openAppSettings(context) }
    )

    val storagePermission = AppPermission(
        id = "storage",
        title = R.string.storage,
        iconRes = R.drawable.ic_storage,
        checked = EVApplication.storageGranted(),
        onToggle = { openAppSettings(context) }
    )

    val callPermission = AppPermission(
        id = "call",
        title = R.string.call,
        iconRes = R.drawable.ic_phone,
        checked = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED,
        onToggle = { openAppSettings(context) }
    )

    // These five rows always appear, in this order.
    secondPermissions += listOf(
        locationPermission,
        cameraPermission,
        microphonePermission,
        storagePermission,
        callPermission
    )

    // ACTIVITY_RECOGNITION is a runtime permission from API 29; below that the row is left out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        secondPermissions += AppPermission(
            id = "physical_activity",
            title = R.string.physical_activity,
            iconRes = R.drawable.ic_activity,
            checked = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED,
            onToggle = { openAppSettings(context) }
        )
    }

    return firstPermissions to secondPermissions
}

/**
 * Opens the app details screen for the package named in the URI, where runtime permissions are
 * changed. If starting the activity fails, the error is logged rather than thrown.
 */
fun openAppSettings(context: Context) {
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:com.telrinix.evalarm.prod")
        }
        context.startActivity(intent)
    } catch (e: Throwable) {
        LogWrapper.e("AppPermission", "Failed to open app settings", e)
    }
}
