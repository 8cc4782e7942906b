package com.gardevo.eva.fragments.menu

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit.RetrofitError

class ProfileComposeFragment : ComposeBaseFragment() {

    companion object {

        val TAG: String = ProfileComposeFragment::class.java.simpleName

        fun newInstance() = ProfileComposeFragment()
    }

    private var fragmentPosition: Int = 0
    private var responsibilityChanges: Boolean = false

    private val dbHelper = EVApplication.mInstance.databaseHelper
    private val eventBus = EVApplication.mInstance.eventBus

    private val session = EVApplication.mInstance.connection?.session

    private val loadingDialogState  = MutableStateFlow(false)

    private val yesNoDialogState = MutableStateFlow<Pair<String, () -> Unit>?>(null)

    private val userState = MutableStateFlow<DbUser?>(null)
    private val locationState: MutableStateFlow<DbLocation?> = MutableStateFlow(null)
    private val roleState: MutableStateFlow<DbRole?> = MutableStateFlow(null)

    private val responsibilities = MutableStateFlow<List<DbResponsibility>>(emptyList())
    private val userResponsibilities = MutableStateFlow<List<String>>(emptyList())

    // names of all non-deleted responsibilities the user is assigned to
    private val displayResponsibilitiesState = combine(
        responsibilities,
        userResponsibilities
    ) { w, resp -> w.map { it.id }.intersect(resp.toSet()).let { ids ->
        w.filter { ids.contains(it.id) }.map { it.name }
    } }

    private val buttonStates = MutableStateFlow(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventBus?.register(this)
        // If there is no context yet, the title posted here is null.
        eventBus?.post(Event.UpdateMenuData(context?.getString(R.string.profile_title), "Your Profile", fragmentPosition))
    }

    @Composable
    override fun FragmentContent() {
        // collect states
        val user by userState.collectAsState()
        val location by locationState.collectAsState()
        val role by roleState.collectAsState()
        val displayResponsibilities by displayResponsibilitiesState.collectAsState(emptyList())
        val enableButton by buttonStates.collectAsState(null)

        var showSelfAdministrationDialog by remember { mutableStateOf(false) }

        val loadingDialog by loadingDialogState.collectAsState(false)
        val yesNoDialog by yesNoDialogState.collectAsState()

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

        if (showSelfAdministrationDialog) {
            // These lists are collected only while the dialog is shown.
            val responsibilities by this.responsibilities.collectAsState()
            val userResponsibilities by this.userResponsibilities.collectAsState()

            SelfAdministrationDialog(
                { responsibilities },
                { userResponsibilities },
                { EVApplication.mInstance.setResponsibilityState(true); showSelfAdministrationDialog = false },
                { showSelfAdministrationDialog = false; sendDataToServer(it.mainArray) },
                loadingDialog
            )
        }

        if (loadingDialog) { LoadingDialog() }

        yesNoDialog?.let {
            YesNoDialog(
                title = it.first,
                yesBtn = { yesNoDialogState.value = null; it.second() },
                noBtn = { yesNoDialogState.value = null }
            )
        }
    }

    fun loadData() {
        // The work is tied to the view lifecycle and is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            locationState.value = EVApplication.mInstance.location

            // executeWithTimeout falls back to an empty list, so a locked or slow database shows
            // no responsibilities instead of failing.
            responsibilities.value = DatabaseLockUtils.executeWithTimeout( {
                dbHelper?.getDao<Dao<DbResponsibility, *>, DbResponsibility>(DbResponsibility::class.java)
                    ?.queryBuilder()
                    ?.where()
                    ?.eq("deleted", false)
                    ?.query() ?: emptyList()
            }, "ProfileComposeFragment.loadResponsibilities", emptyList()
            )

            // Only the first DbUserResponsibilities row is read. With no row, no DAO, or a
            // timeout, the user has no responsibilities.
            userResponsibilities.value = DatabaseLockUtils.executeWithTimeout( {
                dbHelper?.getDao<Dao<DbUserResponsibilities, *>, DbUserResponsibilities>(DbUserResponsibilities::class.java)
                    ?.queryBuilder()
                    ?.queryForFirst()
                    ?.responsibilities?.toList() ?: emptyList()
            }, "ProfileComposeFragment.loadUserResponsibilities", emptyList()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()

        viewLifecycleOwner.lifecycleScope.launch {
            dbHelper?.let {
                // With session user settings, user and role are looked up by id. Without them,
                // demo mode takes the first stored user and no role. Otherwise userState stays
                // null.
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
                    userState.value = DatabaseLockUtils.executeWithTimeout( {
                        it.getDao<Dao<DbUser, *>, DbUser>(DbUser::class.java)
                            .queryBuilder()
                            .queryForFirst()
                    }, "ProfileComposeFragment.loadDemoUser", null)
                }

                // The parent activity gets a user object only when one was found.
                userState.value?.let {
                    val parent = activity as? IMenuParent
                    parent?.setUserObject(it)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEventMainThread(event: Event.NetworkSyncStatusMessageTransport) {
        // responsibilityChanges ensures that only the sync started by sendDataToServer hides the
        // spinner and reloads. Other completed syncs leave the loading state untouched.
        if (event.message is Event.NetworkSyncCompleted && responsibilityChanges) {
            responsibilityChanges = false
            loadingDialogState.value = false
            loadData()
        }
    }

    fun sendDataToServer(array: JsonArray) {

        loadingDialogState.value = true
        // The flag is set before the request starts, so the NetworkSyncCompleted event from the
        // forced sync is recognised. The loading dialog stays up until that event arrives.
        responsibilityChanges = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    WebServicesFactory.getInstance().wsTas.setMyResponsibilities(array)
                }
                // The responsibility state is marked only after the server call returns without
                // throwing. The forced sync then refreshes local data, which loadData reads again.
                EVApplication.mInstance.setResponsibilityState(true)

                SyncAdapter.forceSync(requireContext(), "force", TAG)
            } catch (t: Throwable) {
                // On failure both the spinner and the flag are reset, so no later unrelated sync
                // completion triggers a reload.
                loadingDialogState.value = false
                responsibilityChanges = false
                LogWrapper.e(TAG, "sendDataToServer", t)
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

    fun resetPassword() {
        // Without login credentials no confirmation is shown and nothing happens.
        EVApplication.mInstance.connection?.loginCredentials?.let {
            yesNoDialogState.value = Pair((getString(R.string.reset_password_hint))) {
                // The spinner is set here and cleared in onLoadFinished or onLoaderReset of loader
                // 33.
                loadingDialogState.value = true
                resetPasswordAsync(NetBasicCredential(it.namespace, it.email))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus?.unregister(this)
        // Pending dialogs and the spinner are reset so they do not show again from stale state.
        loadingDialogState.value = false
        yesNoDialogState.value = null
    }

    fun clean() {
        // The popup is shown before the logout request is posted, so it covers the logout work.
        context?.let { ApplicationUtils.showLoadingPopup(it, true) }
        eventBus?.post(Event.RequestLogout(true, false, true))
    }

    fun deleteAccount() {
        yesNoDialogState.value = Pair(getString(R.string.delete_account_hint)) {
            // The spinner is cleared in onLoadFinished or onLoaderReset of loader 32.
            loadingDialogState.value = true
            doUserDeleteAsync()
        }
    }

    fun doUserDeleteAsync() {
        val loaderCallback = object : LoaderManager.LoaderCallbacks<String> {

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<String> {
                return object : AsyncTaskLoader<String>(requireActivity()) {

                    override fun onStartLoading() {
                        super.onStartLoading()
                        // AsyncTaskLoader does not start work by itself, so each start forces a
                        // load.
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
                    // The finished loader is destroyed so its result is not delivered again when
                    // the fragment restarts. A failure here is only printed, and the user still
                    // gets the dialog.
                    LoaderManager.getInstance(this@ProfileComposeFragment).destroyLoader(32)
                } catch (t: Throwable){
                    t.printStackTrace()
                }

                loadingDialogState.value = false
                try {
                    AlertDialog.Builder(requireContext())
                        .setMessage(if (data != null) getString(R.string.delete_account_info) else getString(R.string.error_server_unavailable))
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

        // Loader id 32 is reserved for account deletion and 33 for password reset, so the two
        // never replace each other. restartLoader drops any earlier loader with the same id.
        LoaderManager.getInstance(this@ProfileComposeFragment)
            .restartLoader(32, null, loaderCallback)
    }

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
                        .setMessage(getString(R.string.reset_password_info))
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
        // getString needs an attached fragment, so menu requests that arrive while detached are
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
