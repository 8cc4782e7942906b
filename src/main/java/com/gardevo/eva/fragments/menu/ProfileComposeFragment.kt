/*
 * Builds the profile screen: a Fragment hosting Compose content that shows the signed-in user and
 * runs the account actions, which are editing responsibilities, resetting the password, deleting
 * the account and logging out. The fragment keeps its data in state flows and one Compose state;
 * onViewCreated and loadData fill them from the ORMLite database through DatabaseLockUtils.
 * FragmentContent collects that state and hands it as lambdas to ProfileContent, which lays out
 * the top-level composables below. EventBus handlers keep the menu title and the activity's user
 * object current, and they reload responsibilities after a sync that this fragment requested.
 * Server calls use a coroutine for responsibilities and AsyncTaskLoaders with ids 32 and 33 for
 * deletion and password reset. All of them share one loading flag and one yes/no dialog state.
 */
package com.gardevo.eva.fragments.menu

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader

import com.google.gson.JsonArray
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.model.DbResponsibility
import com.gardevo.eva.database.model.DbRole
import com.gardevo.eva.database.model.DbUser
import com.gardevo.eva.database.model.DbUserResponsibilities
import com.gardevo.eva.database.model.location.DbLocation
import com.gardevo.eva.dialogs.LoadingDialog
import com.gardevo.eva.dialogs.SelfAdministrationDialog
import com.gardevo.eva.dialogs.YesNoDialog
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.interfaces.IMenuParent
import com.gardevo.eva.network.model.request.NetBasicCredential
import com.gardevo.eva.network.webservices.WebServicesFactory
import com.gardevo.eva.syncadapter.SyncAdapter
import com.gardevo.eva.utils.ApplicationUtils
import com.gardevo.eva.utils.DatabaseLockUtils
import com.gardevo.eva.utils.LogWrapper
import com.gardevo.eva.utils.kotlin_conversion.copy
import com.j256.ormlite.dao.Dao

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit.RetrofitError
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardevo.eva.network.model.response.session.NetSession
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.ErrorButton
import com.gardevo.eva.ui.compose.components.EvaIconButton
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProfileComposeFragment : ComposeBaseFragment() {

    companion object {

        val TAG: String = ProfileComposeFragment::class.java.simpleName

        fun newInstance() = ProfileComposeFragment()
    }

    /**
     * Nothing in this class reassigns it, so every UpdateMenuData this fragment posts carries
     * position 0.
     */
    private var fragmentPosition: Int = 0
    /**
     * Set by sendDataToServer and cleared on failure or on the next NetworkSyncCompleted. Because
     * of this flag, syncs that this screen did not request neither reload responsibilities nor
     * close the loading dialog.
     */
    private var responsibilityChanges: Boolean = false

    /**
     * Both are read once, when the fragment is constructed, and may be null, so every use goes
     * through a safe call.
     */
    private val dbHelper = EVApplication.mInstance.databaseHelper
    private val eventBus = EVApplication.mInstance.eventBus

    /**
     * Captured when the fragment is constructed, so a session that changes later is not seen by
     * this instance.
     */
    private val session = EVApplication.mInstance.connection?.session

    /**
     * One flag serves the responsibility upload, the password reset and the account deletion. It
     * is also passed into SelfAdministrationDialog, so that dialog knows when an upload is
     * running.
     */
    private val loadingDialogState  = MutableStateFlow(false)

    /**
     * Holds the prompt text and the action to run on Yes; null hides the dialog.
     */
    private val yesNoDialogState = MutableStateFlow<Pair<String, () -> Unit>?>(null)

    // DbUser.equals leaves out the phone, names and title, so an edit of only those would count
    // as no change; neverEqualPolicy shows every user that is set.
    private val userState = mutableStateOf<DbUser?>(null, neverEqualPolicy())
    /**
     * Stays null until loadData copies the application's current location, and while it is null
     * DeviceList draws nothing.
     */
    private val locationState: MutableStateFlow<DbLocation?> = MutableStateFlow(null)
    /**
     * Only filled when the session has user settings; otherwise UserCard falls back to the role
     * string on the user.
     */
    private val roleState: MutableStateFlow<DbRole?> = MutableStateFlow(null)

    /**
     * All non-deleted responsibilities, as loaded by loadData.
     */
    private val responsibilities = MutableStateFlow<List<DbResponsibility>>(emptyList())
    /**
     * Ids of the responsibilities assigned to the user, taken from the first
     * DbUserResponsibilities row.
     */
    private val userResponsibilities = MutableStateFlow<List<String>>(emptyList())

    // names of all non-deleted responsibilities the user is assigned to
    private val displayResponsibilitiesState = combine(
        responsibilities,
        userResponsibilities
    ) { w, resp -> w.map { it.id }.intersect(resp.toSet()).let { ids ->
        w.filter { ids.contains(it.id) }.map { it.name }
    } }

    /**
     * Nothing in this class sets it to false, so the change-password and delete-account buttons
     * are always shown.
     */
    private val buttonStates = MutableStateFlow(true)

    /**
     * Registering here and unregistering in onDestroy means the subscribers below also receive
     * events while the view is destroyed and recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventBus?.register(this)
        eventBus?.post(Event.UpdateMenuData(context?.getString(R.string.profile_title), "Your Profile", fragmentPosition))
    }

    /**
     * Collects every state once and passes reader lambdas down, so ProfileContent reads each value
     * at the moment it is used.
     */
    @Composable
    override fun FragmentContent() {
        // collect states
        val user by userState
        val location by locationState.collectAsState()
        val role by roleState.collectAsState()
        // Starts as an empty list until combine emits. For example, responsibilities with ids "a",
        // "b", "c" and user ids ["b", "x"] give only the name of "b", in the order of the
        // responsibilities list.
        val displayResponsibilities by displayResponsibilitiesState.collectAsState(emptyList())
        val enableButton by buttonStates.collectAsState()

        // Kept in remember, so the self-administration dialog is closed again whenever this
        // content leaves composition.
        var showSelfAdministrationDialog by remember { mutableStateOf(false) }

        val loadingDialog by loadingDialogState.collectAsState(false)
        val yesNoDialog by yesNoDialogState.collectAsState()

        // Positional arguments must match ProfileContent's parameter order: enableButton feeds
        // showAccountButtons, and the user's additionalInformation feeds the alarm info line.
        ProfileContent(
            { user },
            { role },
           { session },
            { location },
            { user?.additionalInformation },
            { displayResponsibilities },
            { enableButton },
            { showSelfAdministrationDialog = true },
            { resetPassword() },
            { deleteAccount() },
            { clean() }
        )

        // The full lists are collected only while the dialog is open, so the dialog gets every
        // responsibility and can mark the assigned ones.
        if (showSelfAdministrationDialog) {
            val responsibilities by this.responsibilities.collectAsState()
            val userResponsibilities by this.userResponsibilities.collectAsState()

            // On dismiss, the responsibility state is marked and the dialog closes. On confirm,
            // the dialog closes first and then the chosen mainArray is sent.
            SelfAdministrationDialog(
                { responsibilities },
                { userResponsibilities },
                { EVApplication.mInstance.setResponsibilityState(true); showSelfAdministrationDialog = false },
                { showSelfAdministrationDialog = false; sendDataToServer(it.mainArray) },
                loadingDialog
            )
        }

        // Shown on top of any other dialog whenever an upload, reset or deletion is running.
        if (loadingDialog) { LoadingDialog() }

        // onYes clears the state before it runs the action, so the prompt closes even if the
        // action itself opens another dialog.
        yesNoDialog?.let {
            YesNoDialog(
                text = it.first,
                onYes = { yesNoDialogState.value = null; it.second() },
                onNo = { yesNoDialogState.value = null }
            )
        }
    }

    /**
     * Runs in the view's lifecycle scope, so the queries stop with the view. Each query goes
     * through DatabaseLockUtils.executeWithTimeout with a label and an empty-list fallback
     * argument.
     */
    fun loadData() {
        viewLifecycleOwner.lifecycleScope.launch {
            locationState.value = EVApplication.mInstance.location

            responsibilities.value = DatabaseLockUtils.executeWithTimeout( {
                // Only rows with deleted = false are read; a missing helper or DAO gives an empty
                // list.
                dbHelper?.getDao<Dao<DbResponsibility, *>, DbResponsibility>(DbResponsibility::class.java)
                    ?.queryBuilder()
                    ?.where()
                    ?.eq("deleted", false)
                    ?.query() ?: emptyList()
            }, "ProfileComposeFragment.loadResponsibilities", emptyList()
            )

            // Only the first DbUserResponsibilities row is used. With no row or no
            // responsibilities the list is empty, and SelfService shows no tags.
            userResponsibilities.value = DatabaseLockUtils.executeWithTimeout( {
                dbHelper?.getDao<Dao<DbUserResponsibilities, *>, DbUserResponsibilities>(DbUserResponsibilities::class.java)
                    ?.queryBuilder()
                    ?.queryForFirst()
                    ?.responsibilities?.toList() ?: emptyList()
            }, "ProfileComposeFragment.loadUserResponsibilities", emptyList()
            )
        }
    }

    /**
     * Loads responsibilities first and then, in a second coroutine, the user and role that the
     * card needs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()

        viewLifecycleOwner.lifecycleScope.launch {
            dbHelper?.let {
                // With user settings in the session, the user is matched by the settings id and
                // the role by the settings role.
                if (session?.userSettings != null) {
                    userState.value = DatabaseLockUtils.executeWithTimeout( {
                        it.getDao<Dao<DbUser, *>, DbUser>(DbUser::class.java)
                            .queryBuilder()
                            .where()
                            .eq("id", session?.userSettings?.id)
                            .queryForFirst()
                    }, "ProfileComposeFragment.loadUser", null)

                    roleState.value = DatabaseLockUtils.executeWithTimeout( {
                        it.getDao<Dao<DbRole, *>, DbRole>(DbRole::class.java)
                            .queryBuilder()
                            .where()
                            .eq("id", session?.userSettings?.role)
                            .queryForFirst()
                    }, "ProfileComposeFragment.loadRole", null)

                } else if (EVApplication.mInstance.isDemo) {
                    // In demo mode the first user row is taken. roleState stays null, so the card
                    // shows the user's own role string.
                    userState.value = DatabaseLockUtils.executeWithTimeout( {
                        it.getDao<Dao<DbUser, *>, DbUser>(DbUser::class.java)
                            .queryBuilder()
                            .queryForFirst()
                    }, "ProfileComposeFragment.loadDemoUser", null)
                }

                // Hands whichever user was loaded to the hosting activity, but only if it
                // implements IMenuParent.
                userState.value?.let {
                    val parent = activity as? IMenuParent
                    parent?.setUserObject(it)
                }
            }
        }
    }

    /**
     * Reacts only to NetworkSyncCompleted while an upload from this screen is pending. It closes
     * the loading dialog and re-reads the lists, so the tags show what the server accepted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEventMainThread(event: Event.NetworkSyncStatusMessageTransport) {
        if (event.message is Event.NetworkSyncCompleted && responsibilityChanges) {
            responsibilityChanges = false
            loadingDialogState.value = false
            loadData()
        }
    }

    /**
     * Shows the loading dialog and marks the pending change before the coroutine starts, so a sync
     * that finishes quickly still finds the flag set.
     */
    fun sendDataToServer(array: JsonArray) {

        loadingDialogState.value = true
        responsibilityChanges = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The web service call blocks, so it runs on the IO dispatcher, and the coroutine
                // resumes on the main thread afterwards.
                withContext(Dispatchers.IO) {
                    WebServicesFactory.getInstance().wsTas.setMyResponsibilities(array)
                }
                EVApplication.mInstance.setResponsibilityState(true)

                // The loading dialog stays open after this line; the NetworkSyncCompleted handler
                // closes it once the forced sync finishes.
                SyncAdapter.forceSync(requireContext(), "force", TAG)
            } catch (t: Throwable) {
                // Catching Throwable also catches cancellation, so the loading state and the
                // pending flag are reset in every failure path.
                loadingDialogState.value = false
                responsibilityChanges = false
                // When the view scope is cancelled, a sync is still requested using the
                // application as context, and the exception is rethrown so the coroutine ends as
                // cancelled.
                if (t is CancellationException) {
                    SyncAdapter.forceSync(EVApplication.mInstance, "force", TAG)
                    throw t
                }
                LogWrapper.e(TAG, "sendDataToServer", t)
                // Without an attached context no error dialog is shown; the failure is only
                // logged.
                context?.let {
                    AlertDialog.Builder(it)
                        .setTitle(R.string.syncadapter_status_error)
                        .setMessage(R.string.error_server_unavailable)
                        .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }
        }
    }

    /**
     * Without login credentials nothing happens and no prompt appears. Otherwise the prompt's Yes
     * action sends the stored namespace and email.
     */
    fun resetPassword() {
        EVApplication.mInstance.connection?.loginCredentials?.let {
            yesNoDialogState.value = Pair((getString(R.string.reset_password_hint))) {
                loadingDialogState.value = true
                resetPasswordAsync(NetBasicCredential(it.namespace, it.email))
            }
        }
    }

    /**
     * Resetting both dialog states keeps a recreated composition from showing a stale loading
     * spinner or prompt.
     */
    override fun onDestroy() {
        super.onDestroy()
        eventBus?.unregister(this)
        loadingDialogState.value = false
        yesNoDialogState.value = null
    }

    /**
     * Shows the loading popup before posting RequestLogout, so the screen is covered while the
     * logout is handled elsewhere.
     */
    fun clean() {
        context?.let { ApplicationUtils.showLoadingPopup(it, true) }
        eventBus?.post(Event.RequestLogout(true, false, true))
    }

    /**
     * Confirms through the shared yes/no dialog; deletion starts only on Yes.
     */
    fun deleteAccount() {
        yesNoDialogState.value = Pair(getString(R.string.delete_account_hint)) {
            loadingDialogState.value = true
            doUserDeleteAsync()
        }
    }

    /**
     * Loader id 32 is used, and restartLoader replaces any earlier loader with that id, so a
     * repeated tap starts a fresh request. loadInBackground returns "success" after the call and
     * null on a RetrofitError.
     */
    fun doUserDeleteAsync() {
        val loaderCallback = object : LoaderManager.LoaderCallbacks<String> {

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<String> {
                return object : AsyncTaskLoader<String>(requireActivity()) {

                    override fun onStartLoading() {
                        super.onStartLoading()
                        // AsyncTaskLoader does not load by itself when started, so forceLoad is
                        // needed to run loadInBackground.
                        forceLoad()
                    }

                    override fun loadInBackground(): String? {
                        return try {
                            WebServicesFactory.getInstance().wsTas.requestForDeleteUser()
                            "success"
                        } catch (ex: RetrofitError) {
                            LogWrapper.e(TAG, "doUserDeleteAsync", ex)
                            null
                        }
                    }
                }
            }

            override fun onLoadFinished(loader: Loader<String>, data: String?) {
                try {
                    // Destroying the loader here means the finished result is not kept and
                    // delivered again when the fragment starts later.
                    LoaderManager.getInstance(this@ProfileComposeFragment).destroyLoader(32)
                } catch (t: Throwable){
                    t.printStackTrace()
                }

                loadingDialogState.value = false
                try {
                    // A non-null result shows the delete info text and null shows the server
                    // error. If requireContext throws because the fragment is detached, the dialog
                    // is skipped and the error is logged.
                    AlertDialog.Builder(requireContext())
                        .setMessage(if (data != null) getString(R.string.delete_account_info) else getString(R.string.error_server_unavailable))
                        .setPositiveButton(R.string.ok) { dialogInterface, _ -> dialogInterface?.dismiss() }
                        .show()
                } catch (t: Throwable) {
                    LogWrapper.e(TAG, "showDialog", t)
                }
            }

            // Clears the spinner when the loader is torn down without delivering a result.
            override fun onLoaderReset(loader: Loader<String>) {
                loadingDialogState.value = false
            }
        }

        LoaderManager.getInstance(this@ProfileComposeFragment)
            .restartLoader(32, null, loaderCallback)
    }

    /**
     * Same loader pattern as doUserDeleteAsync but with id 33. Here any Throwable from the call,
     * not only a RetrofitError, becomes a null result and the server error text.
     */
    fun resetPasswordAsync(credential: NetBasicCredential) {
        val loaderCallback = object : LoaderManager.LoaderCallbacks<String> {

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<String> {
                return object : AsyncTaskLoader<String>(requireActivity()) {

                    override fun onStartLoading() {
                        super.onStartLoading()
                        forceLoad()
                    }

                    override fun loadInBackground(): String? {
                        return try {
                            WebServicesFactory.getInstance().wsTas.resetPassword(credential)
                            "success"
                        } catch (t: Throwable) {
                            LogWrapper.e(TAG, "doUserDeleteAsync", t)
                            null
                        }
                    }
                }
            }

            override fun onLoadFinished(loader: Loader<String>, data: String?) {
                try {
                    LoaderManager.getInstance(this@ProfileComposeFragment).destroyLoader(33)
                } catch (t: Throwable){
                    t.printStackTrace()
                }

                loadingDialogState.value = false
                try {
                    AlertDialog.Builder(requireContext())
                        .setMessage(if (data != null) getString(R.string.reset_password_info) else getString(R.string.error_server_unavailable))
                        .setPositiveButton(R.string.ok) { dialogInterface, _ -> dialogInterface?.dismiss() }
                        .show()
                } catch (t: Throwable) {
                    LogWrapper.e(TAG, "showDialog", t)
                }
            }

            override fun onLoaderReset(loader: Loader<String>) {
                loadingDialogState.value = false
            }
        }

        LoaderManager.getInstance(this@ProfileComposeFragment)
            .restartLoader(33, null, loaderCallback)
    }

    /**
     * Stores a copy of the user from the event, and neverEqualPolicy on userState makes each
     * update recompose. The same copy is passed to the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEventMainThread(event: Event.UpdateProfile) {
        val user = event.mUser.copy()
        userState.value = user
        val parent = activity as? IMenuParent
        parent?.setUserObject(user)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEventMainThread(event: Event.GetMenuData) {
        // getString needs an attached fragment, so requests that arrive while detached are
        // ignored.
        if (!isAdded) {
            return
        }

        try {
            eventBus?.post(
                Event.UpdateMenuData(
                    getString(R.string.profile_title),
                    "Your Profile",
                    fragmentPosition
                )
            )
        } catch (t: Throwable) {
            LogWrapper.e(TAG, "updateProfile", t)
        }
    }
}

/**
 * Draws nothing for a null user. The role is shown as the loaded role's name, or the user's role
 * string when no role row was found.
 */
@Composable
fun UserCard(user: DbUser?, role: DbRole?, session: NetSession?, location: DbLocation?, modifier: Modifier = Modifier) {
    if (user == null) {
        return
    }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
            contentColor = Color.White
        ),
        modifier = modifier.fillMaxWidth()
    ) {
        // Infinite offsets are resolved to the box's size, so the gradient always spans the full
        // diagonal whatever size the card has.
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        EVAlarmTheme.colors.onSurface, // Top-right corner
                        EVAlarmTheme.customColors.lightBlue, // Bottom-left corner
                    ),
                    start = Offset(Float.POSITIVE_INFINITY, 0f), // Top-right corner
                    end = Offset(0f, Float.POSITIVE_INFINITY) // Bottom-left corner
                )),
            contentAlignment = Alignment.TopStart
        ) {
            // Faint watermark in the top-right corner, 30 percent of the card width at 25 percent
            // opacity.
            Image(
                painter = painterResource(R.drawable.evalarm_icon),
                contentDescription = null,
                Modifier.fillMaxWidth(0.3f).align(Alignment.TopEnd),
                alpha = 0.25f
            )
            Column(modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "${user.firstName} ${user.lastName}",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(modifier = Modifier.height(16.dp))

                InfoText(stringResource(R.string.user_position), user.position ?: "")
                Spacer(modifier = Modifier.height(6.dp))
                InfoText(stringResource(R.string.user_department), user.department ?: "")
                Spacer(modifier = Modifier.height(16.dp))
                InfoText(stringResource(R.string.sos_location), location?.name ?: "")

                Spacer(modifier = Modifier.height(16.dp))

                // Two boxes of equal weight split the width: the namespace sits on the left and
                // the role is right-aligned on the right.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier.weight(1f).padding(end = 8.dp)
                    ) {
                        UnderlinedLabel(
                            label = stringResource(R.string.login_namespace_hint),
                            value = session?.namespace ?: "",
                            horizontal = Alignment.Start,
                        )
                    }
                    Box(
                        contentAlignment = Alignment.TopEnd,
                        modifier = Modifier.weight(1f).padding(start = 8.dp)
                    ) {
                        UnderlinedLabel(
                            label = stringResource(R.string.profile_role),
                            value = role?.name ?: (user.role ?: ""),
                            horizontal = Alignment.End,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A null or zero sync time draws nothing. Any other value is formatted as day.month.year plus
 * 24-hour time in the default locale.
 */
@Composable
fun ColumnScope.LastSync(modifier: Modifier = Modifier) {
    val lastSync = EVApplication.mInstance?.lastSyncDate

    // The preview shows the current time instead of the stored sync date
    val givenLastSync = if (LocalInspectionMode.current) {
        System.currentTimeMillis()
    } else {
        lastSync
    }

    givenLastSync?.run {
        if (this != 0L) {
            val date = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(Date(this))
            Row(
                modifier = modifier.align(Alignment.Start),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.refresh),
                    modifier = Modifier.size(16.dp),
                    contentDescription = null,
                    tint = EVAlarmTheme.colors.onSurface,
                )
                Text(
                    style = MaterialTheme.typography.bodyLarge,
                    text = stringResource(id = R.string.last_sync_at, date),
                    color = EVAlarmTheme.colors.onSurface
                )
            }
        }
    }

}

/**
 * showAccountButtons controls only the password and delete buttons; the clean-database button
 * below is always drawn.
 */
@Composable
fun AccountButtons(showAccountButtons: () -> Boolean,
                   onChangePassword: () -> Unit,
                   onDeleteAccount: () -> Unit,
                   onCleanDb: () -> Unit, modifier: Modifier = Modifier) {

    if (showAccountButtons() == true) {
        // IntrinsicSize.Min with fillMaxHeight makes both buttons as tall as the taller one when a
        // label wraps.
        Row(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            PrimaryOutlineButton(
                text = stringResource(id = R.string.change_password),
                onClick = onChangePassword,
                modifier = modifier.weight(1f).fillMaxHeight()
            )

            ErrorButton(
                text = stringResource(id = R.string.delete_account),
                onClick = onDeleteAccount,
                modifier = modifier.weight(1f).fillMaxHeight()
            )

        }
    }

    ErrorButton(
        text = stringResource(id = R.string.clean_db),
        onClick = onCleanDb,
    )
}

/**
 * The heading is drawn even for a null user; the early return only skips the three contact rows.
 * Missing fields show as empty text.
 */
@Composable
fun ContactInformation(user: DbUser?, modifier: Modifier = Modifier) {
    Column(modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.profile_contact_information),
            color = EVAlarmTheme.colors.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (user == null)
            return

        ContactItem(
            painter = painterResource(id = R.drawable.mail),
            text = user.email ?: "",
            contentDescription = stringResource(id = R.string.login_login_hint),
            modifier = Modifier.padding(vertical = 8.dp),
        )

        ContactItem(
            painter = painterResource(id = R.drawable.phone),
            text = user.phone ?: "",
            contentDescription = stringResource(id = R.string.login_login_hint),
            modifier = Modifier.padding(vertical = 8.dp),
        )

        ContactItem(
            painter = painterResource(id = R.drawable.mobile_solid),
            text = user.cell ?: "",
            contentDescription = stringResource(id = R.string.login_login_hint),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * A 16 dp themed icon beside the text; contentDescription is used only by accessibility services.
 */
@Composable
fun ContactItem(painter: Painter, text: String, contentDescription: String, modifier: Modifier = Modifier) {

    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        Icon(
            painter = painter,
            modifier = Modifier.size(16.dp),
            contentDescription = contentDescription,
            tint = EVAlarmTheme.colors.onSurface,
        )
        Text(
            text =  text,
            style = MaterialTheme.typography.bodyLarge,
            color = EVAlarmTheme.colors.onSurface,
        )
    }
}

/**
 * Draws nothing unless both the user and the location are present.
 */
@Composable
fun DeviceList(user: DbUser?, location: DbLocation?, modifier: Modifier = Modifier) {
    if (user == null || location == null) {
        return
    }
    // The order of this list is the value mapping: smsType or callType 0 selects
    // profile_call_type_none, 1 the guest phone hint, 2 mobile phone and 3 both. The code expects
    // values from 0 to 3.
    val deviceList = listOf(
        stringResource(id = R.string.profile_call_type_none),
        stringResource(id = R.string.login_guest_phone_hint),
        stringResource(id = R.string.profile_call_type_mobile_phone),
        stringResource(id = R.string.profile_call_type_both)
    )

    Row(modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(40.dp)
    ) {
        // Each entry appears only when the location has the matching module, so the row can be
        // empty.
        if (location.hasSMSModule)
            TitleSubtitle(title = stringResource(id = R.string.profile_sms_type), subtitle = deviceList[user.smsType])

        if (location.hasVoiceModule)
            TitleSubtitle(title = stringResource(id = R.string.profile_call_type), subtitle = deviceList[user.callType])

    }
}

/**
 * Takes providers instead of values, so each section reads the current value while it composes.
 */
@Composable
fun ProfileContent(userProvider: () -> DbUser?,
                   roleProvider: () -> DbRole?,
                   sessionProvider: () -> NetSession?,
                   locationProvider: () ->  DbLocation?,
                   alarmInfoProvider: () -> String?,
                   rolesProvider: () -> Iterable<String>,
                   showAccountButtons: () -> Boolean, onEditResponsibility: () -> Unit,
                   onChangePassword: () -> Unit, onDeleteAccount: () -> Unit, onCleanDb: () -> Unit) {

    // One padding modifier is reused, so the lower sections line up 12 dp inside the card's edge.
    val horizontalPadding = Modifier.padding(horizontal = 12.dp)
    Column(modifier = Modifier.background(EVAlarmTheme.colors.background)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {

        UserCard(user = userProvider.invoke(), session = sessionProvider.invoke(), location = locationProvider(), role = roleProvider.invoke())

        LastSync(modifier = horizontalPadding)

        ContactInformation(user = userProvider.invoke(), modifier = horizontalPadding)

        DeviceList(user = userProvider.invoke(), location = locationProvider(), modifier = horizontalPadding)

        TitleSubtitle(title = stringResource(id = R.string.alarm_info), subtitle = alarmInfoProvider() ?: "", modifier = horizontalPadding)

        // The responsibility section appears only when the location exists and its settings enable
        // self management.
        locationProvider()?.let {
            if (it.settings?.selfManagement == true) {
                SelfService(rolesProvider = rolesProvider, onEdit = onEditResponsibility)
            }
        }

        AccountButtons(showAccountButtons = showAccountButtons, onChangePassword = onChangePassword, onDeleteAccount = onDeleteAccount, onCleanDb = onCleanDb)
    }
}

/**
 * The outer column ignores the modifier parameter; it is applied to the header row and the tag row
 * instead.
 */
@Composable
fun SelfService(rolesProvider: () ->  Iterable<String>, onEdit: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start) {
            Row(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = stringResource(R.string.responsibility_title),
                    color = EVAlarmTheme.colors.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )

                EvaIconButton(
                    painter = painterResource(id = R.drawable.eva_edit),
                    contentDescription = stringResource(id = R.string.accessibility_edit),
                    modifier = Modifier.size(40.dp),
                    onClick = onEdit
                )
            }

            FlowRow(
                modifier = modifier.padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tags keep the order of the provider's iterable, which FragmentContent derives
                // from the responsibilities list.
                rolesProvider().forEach { RoleTag(it) }
            }
    }
}


/**
 * The title is in bodyLarge on onSurface and the subtitle in bodyMedium on onSurfaceVariant.
 */
@Composable
fun TitleSubtitle(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = EVAlarmTheme.colors.onSurface,
        )
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = EVAlarmTheme.colors.onSurfaceVariant,
        )
    }
}

/**
 * The value's text alignment follows the column alignment, so an End label also right-aligns
 * wrapped value lines.
 */
@Composable
fun UnderlinedLabel(
    label: String,
    value: String,
    horizontal: Alignment.Horizontal = Alignment.Start) {

    Column(modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = horizontal) {
        Text(
            text = label,
            color = EVAlarmTheme.colors.onPrimary,
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.bodyLarge,
        )

        // Zero-width spaces around dots allow line breaks in long dotted values
        Text(
            text = value.replace(".", "\u200B.\u200B"),
            textAlign = if (horizontal == Alignment.End) TextAlign.End else TextAlign.Start,
            color = EVAlarmTheme.colors.onPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Uses fixed colors rather than theme colors, so tags look the same in every theme.
 */
@Composable
fun RoleTag(text: String) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFFF0F3F8)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color(0xFF2E4A7D),
            fontSize = 14.sp
        )
    }
}

/**
 * Only the label is underlined, and one space separates it from the value. An empty value leaves
 * just the label and that space.
 */
@Composable
fun InfoText(label: String, value: String) {
    Text(
        buildAnnotatedString {
            withStyle(style = SpanStyle(textDecoration = TextDecoration.Underline)) {
                append(label)
            }
            append(' ')
            append(value)
        },
        style = MaterialTheme.typography.bodyLarge,
        color = EVAlarmTheme.colors.onPrimary,
    )
}
