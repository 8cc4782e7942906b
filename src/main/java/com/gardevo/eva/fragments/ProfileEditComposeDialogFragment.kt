package com.gardevo.eva.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.model.DbUser
import com.gardevo.eva.database.model.location.DbLocation
import com.gardevo.eva.events.Event
import com.gardevo.eva.model.ModelConverter
import com.gardevo.eva.network.webservices.WebServicesFactory
import com.gardevo.eva.syncadapter.SyncAdapter
import com.gardevo.eva.utils.LogWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import org.greenrobot.eventbus.EventBus

class ProfileEditComposeDialogFragment : ComposeBaseDialogFragment() {
    private val userState = MutableStateFlow<DbUser?>(null)

    @SuppressLint("RestrictedApi")
    @Composable
    override fun DialogContent() {
        // Nothing is drawn until setData supplies a user; while the state is null the dialog stays
        // empty.
        val user = userState.collectAsState().value ?: return
        // The edit is stored in state before it is sent, so the form keeps the new values even if
        // the upload fails.
        ProfileEditContent(
            user = user,
            location = location,
            onCancel = ::showAbortDialog,
            onUpdate = { updatedUser ->
                userState.value = updatedUser
                updateUserData(updatedUser)
            }
        )
    }

    private var alertDialog: AlertDialog? = null
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    private val location: DbLocation = EVApplication.mInstance.location

    fun updateUserData(user: DbUser) {
        val activity = activity
        // The loader needs a live activity; if the fragment is detached or the activity is
        // finishing, the edit is dropped without any message.
        if (activity == null || activity.isFinishing || !isAdded) return

        val callbacks =
            object : LoaderManager.LoaderCallbacks<Boolean> {
                override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> =
                    object : AsyncTaskLoader<Boolean>(activity) {
                        override fun onStartLoading() {
                            super.onStartLoading()
                            // AsyncTaskLoader does not start work by itself; without forceLoad,
                            // loadInBackground would never run.
                            forceLoad()
                        }
                        // Any Throwable from the web call becomes false, so the callback only ever
                        // sees true or false, never an exception.
                        override fun loadInBackground() =
                            try {
                                val wsTas = WebServicesFactory.getInstance().wsTas
                                wsTas.updateProfileData(
                                    user.id,
                                    ModelConverter.convertUserToNetUser(user),
                                )
                                true
                            } catch (e: Throwable) {
                                LogWrapper.e("ProfileEditDialog", "editProfile", e)
                                false
                            }
                    }

                override fun onLoadFinished(loader: Loader<Boolean>, data: Boolean?) {
                    try {
                        // Destroying loader 1 stops LoaderManager from delivering this cached
                        // result again to a later attach, which would repeat the dismiss or the
                        // error.
                        LoaderManager.getInstance(this@ProfileEditComposeDialogFragment)
                            .destroyLoader(1)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    if (data == true) {
                        SyncAdapter.forceSync(context, null, TAG)
                        eventBus?.post(Event.UpdateProfile(user))
                        if (isAdded) {
                            try {
                                // The result can arrive after state is saved; a plain dismiss
                                // would throw then.
                                dismissAllowingStateLoss()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        showError()
                    }
                }

                override fun onLoaderReset(loader: Loader<Boolean>) = Unit
            }
        // The fixed id 1 means a newer edit replaces any upload still running, and only the latest
        // result reaches onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(1, null, callbacks)
    }
    fun showError() {
        // A missing context or a dead window makes show() throw; this is logged instead of
        // crashing.
        try {
            alertDialog =
                AlertDialog.Builder(context)
                    .setMessage(R.string.error_server_unavailable)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        alertDialog?.run {
                            dismiss()
                            alertDialog = null
                        }
                    }
                    .show()
        } catch (e: Throwable) {
            LogWrapper.e("ProfileEditDialog", "showDialog", e)
        }
    }
    private fun showAbortDialog() {
        try {
            alertDialog =
                AlertDialog.Builder(context)
                    .setMessage(R.string.abort_progress)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        alertDialog?.run {
                            dismiss()
                            alertDialog = null
                        }
                        // "Yes" closes both the confirmation and the edit dialog itself; "No"
                        // closes only the confirmation.
                        if (isAdded) {
                            try {
                                dismissAllowingStateLoss()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                        alertDialog?.run {
                            dismiss()
                            alertDialog = null
                        }
                    }
                    .show()
        } catch (e: Throwable) {
            LogWrapper.e("ProfileEditDialog", "showDialog", e)
        }
    }

    fun setData(user: DbUser) {
        userState.value = user
    }

    companion object {
        @JvmField
        val TAG: String = ProfileEditComposeDialogFragment::class.java.simpleName
        fun newInstance() = ProfileEditComposeDialogFragment()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Closes a confirmation or error dialog left open so it does not outlive the fragment.
        alertDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                alertDialog = null
            }
        }
    }
}
