/*
 * Shows an editable profile form in a dialog and uploads the result. A caller passes in the user
 * through setData, which fills userState. DialogContent draws nothing until that state is
 * non-null, then hands the user to ProfileEditContent, which keeps the edits in its own remembered
 * state. Done builds a new user with copyUser, stores it in userState and starts updateUserData,
 * whose loader sends it to the server off the main thread; on success it forces a sync, posts an
 * update event and dismisses the dialog. Cancel and upload failures open an AlertDialog held in
 * the shared alertDialog field, which onDestroy closes if it is still showing.
 */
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
import android.content.Context
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.RoundedButton
import com.gardevo.eva.ui.compose.components.TertiaryButton
import com.gardevo.eva.ui.compose.utils.safeClickable
import com.gardevo.eva.utils.Keyboard
import com.gardevo.eva.utils.keyboardAsState
import com.gardevo.eva.utils.kotlin_conversion.copy

/**
 * setData has to run before or soon after the dialog is shown; until then the content stays empty,
 * because DialogContent returns early on a null user.
 */
class ProfileEditComposeDialogFragment : ComposeBaseDialogFragment() {
    /**
     * The user the form shows; it is null only before setData. Done replaces it with the edited
     * user before the upload starts.
     */
    private val userState = MutableStateFlow<DbUser?>(null)

    @SuppressLint("RestrictedApi")
    @Composable
    override fun DialogContent() {
        // Returning here skips drawing the form. Once setData or onSelect changes the flow,
        // collectAsState recomposes with the new value.
        val user = userState.collectAsState().value ?: return
        // Cancel asks for confirmation before anything closes. On Done, the edited user is stored
        // before the upload, so userState keeps the edits even if the upload fails and showError
        // leaves the dialog open.
        ProfileEditContent(
            user = user,
            location = location,
            onCancel = ::showAbortDialog,
            onSelect = { updatedUser ->
                userState.value = updatedUser
                updateUserData(updatedUser)
            }
        )
    }

    /**
     * Holds whichever error or abort dialog was opened last, so its buttons and onDestroy can
     * close it; each button clears the field after dismissing.
     */
    private var alertDialog: AlertDialog? = null
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    /**
     * Read once from the application when the fragment is created; its module flags decide which
     * type dropdowns the form offers.
     */
    private val location: DbLocation = EVApplication.mInstance.location

    /**
     * Uploads the user through a loader with id 1; a second call while one is pending replaces
     * that loader through restartLoader. The result comes back on the main thread in
     * onLoadFinished.
     */
    fun updateUserData(user: DbUser) {
        val activity = activity
        // With no live activity, or while detached, the call returns with nothing sent and no
        // error shown.
        if (activity == null || activity.isFinishing || !isAdded) return

        val callbacks =
            object : LoaderManager.LoaderCallbacks<Boolean> {
                override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> =
                    object : AsyncTaskLoader<Boolean>(activity) {
                        // AsyncTaskLoader does not start work by itself; forceLoad here is what
                        // makes loadInBackground run once the manager starts the loader.
                        override fun onStartLoading() {
                            super.onStartLoading()
                            forceLoad()
                        }
                        // Runs off the main thread. The result is true whenever updateProfileData
                        // returns without throwing, because its return value is not read; any
                        // Throwable is logged and becomes false.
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
                        // The loader is destroyed as soon as its result arrives, so it does not
                        // stay registered and deliver the same result again; a failure here is
                        // only printed. A null result counts as failure, the same as false.
                        LoaderManager.getInstance(this@ProfileEditComposeDialogFragment)
                            .destroyLoader(1)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    if (data == true) {
                        SyncAdapter.forceSync(context, null, TAG)
                        eventBus?.post(Event.UpdateProfile(user))
                        // dismissAllowingStateLoss lets the dialog close even after the host has
                        // saved its state; the isAdded check skips the call once the fragment is
                        // detached.
                        if (isAdded) {
                            try {
                                dismissAllowingStateLoss()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        // On failure the dialog stays open with the edits in place, so the user
                        // can tap Done again.
                        showError()
                    }
                }

                override fun onLoaderReset(loader: Loader<Boolean>) = Unit
            }
        LoaderManager.getInstance(this).restartLoader(1, null, callbacks)
    }
    /**
     * Shows a server-unavailable message with one OK button that closes it. If building or showing
     * the dialog throws, for example with no context, the error is logged and nothing appears.
     */
    fun showError() {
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
    /**
     * Asks whether to abandon the edits. Yes closes the question and then the whole fragment,
     * discarding the form. No closes only the question and leaves the form as it was.
     */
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

    /**
     * Sets the user the form starts from. Once the form is showing, a new value redraws it with
     * that user, but the text fields, title and type choices keep their earlier values, because
     * ProfileEditContent remembers them without a key.
     */
    fun setData(user: DbUser) {
        userState.value = user
    }

    companion object {
        @JvmField
        val TAG: String = ProfileEditComposeDialogFragment::class.java.simpleName
        fun newInstance() = ProfileEditComposeDialogFragment()
    }
    /**
     * An alert still showing when the fragment is destroyed is closed here, so its window does not
     * outlive the fragment. A hidden one keeps its reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        alertDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                alertDialog = null
            }
        }
    }
}

/**
 * Read-only selector. The box shows the label at the start and selectedValue with an arrow at the
 * end, and a tap opens a menu of options. Picking an option calls onValueSelected and closes the
 * menu; dismissing it only closes it. selectedValue is shown as given, whether or not it appears
 * in options.
 */
@Composable
fun InfoDropdownField(
    label: String,
    selectedValue: String,
    options: List<String>,
    onValueSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A tap only opens the menu; the value changes solely through a menu pick.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .border(
                    border = BorderStroke(1.dp, Color(0xFFE8EBF1)),
                    shape = RoundedCornerShape(16.dp),
                )
                .safeClickable {
                    expanded = true
                }
                .padding(horizontal = 16.dp, vertical = 18.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = EVAlarmTheme.colors.onSurface,
                ),
            )

            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = selectedValue,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Color(0xFF134A7C),
                    ),
                )
                Icon(
                    painter = painterResource(R.drawable.arrow_drop_down),
                    contentDescription = null,
                    tint = Color(0xFF134A7C),
                )
            }

            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.background(Color.White),
            ) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(text = option) },
                        onClick = {
                            onValueSelected(option)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Builds the saved user from the form. The title comes from the toggle, the text fields by
 * position, role from the incoming user, and the two types from dropdowns matched by their
 * localized label. When a dropdown is absent because the location lacks that module, its type
 * becomes 0 whatever was stored before: without an SMS module, smsType is saved as 0.
 */
fun copyUser(
    context: Context,
    user: DbUser,
    selectedTitle: String,
    fields: List<String?>,
    dropdownFields: List<DropdownField>,
): DbUser {
    val mUser = user.copy()
    mUser.title = selectedTitle
    /**
     * Fields are read by position, so the list must keep the order built in ProfileEditContent. It
     * needs at least six entries, or fields[5] throws, and an empty list already throws at
     * first().
     */
    mUser.firstName = fields.first()
    mUser.lastName = fields[1]
    mUser.position = fields[2]
    mUser.department = fields[3]
    mUser.phone = fields[4]
    mUser.cell = fields[5]
    // role has no form field, so it is taken unchanged from the incoming user.
    mUser.role = user.role
    mUser.additionalInformation = fields.last()

    // selectedIndex holds a stored type, meaning a position in allCallOptions rather than in the
    // shown options, so it is saved without conversion.
    val smsDropdown = dropdownFields.firstOrNull { it.label == context.getString(R.string.profile_sms_type) }
    mUser.smsType = smsDropdown?.selectedIndex ?: 0

    val callDropdown = dropdownFields.firstOrNull { it.label == context.getString(R.string.profile_call_type) }
    mUser.callType = callDropdown?.selectedIndex ?: 0

    return mUser
}

/**
 * Holds the whole edit session in remembered state: the chosen title, seven label/value pairs and
 * one dropdown entry per module the location has. Edits only change this state. Nothing reaches
 * the caller until Done turns the state into a user with copyUser and passes it to onSelect.
 */
@Composable
fun ProfileEditContent(
    user: DbUser,
    location: DbLocation?,
    onCancel: () -> Unit = {},
    onSelect: (DbUser) -> Unit = {},
) {
    val context = LocalContext.current
    // Blank entries in the array are dropped; a user without a title starts with none selected.
    val titles = stringArrayResource(R.array.title_list).filter { it.isNotBlank() }
    var selectedTitle by remember { mutableStateOf(user.title ?: "") }
    // Label/value pairs in the order copyUser reads them: first name, last name, position,
    // department, phone, cell, additional information. An edit replaces the whole pair, so the
    // state list notices the change.
    val fields =
        remember {
            mutableStateListOf(
                context.getString(R.string.login_guest_firstname_hint) to user.firstName,
                context.getString(R.string.login_guest_lastname_hint) to user.lastName,
                context.getString(R.string.user_position) to user.position,
                context.getString(R.string.user_department) to user.department,
                context.getString(R.string.login_guest_phone_hint) to user.phone,
                context.getString(R.string.profile_call_type_mobile_phone) to user.cell,
                context.getString(R.string.alarm_info) to user.additionalInformation,
            )
        }
    // Every call or SMS type in stored order; a stored type is its position in this list.
    val allCallOptions =
        remember {
            listOf(
                context.getString(R.string.profile_call_type_none),
                context.getString(R.string.login_guest_phone_hint),
                context.getString(R.string.profile_call_type_mobile_phone),
                context.getString(R.string.profile_call_type_both),
            )
        }
    // Built once from the starting phone and cell values. Positions shift with what exists: phone
    // blank and cell set gives [none, mobile], so index 1 means mobile. Both dropdowns show this
    // list and map choices to stored types through allCallOptions.
    val callOptions =
        remember {
            val phoneExists = !user.phone.isNullOrBlank()
            val cellExists = !user.cell.isNullOrBlank()
            listOf(
                context.getString(R.string.profile_call_type_none),
                if (phoneExists) context.getString(R.string.login_guest_phone_hint) else null,
                if (cellExists) context.getString(R.string.profile_call_type_mobile_phone) else null,
                if (phoneExists && cellExists) context.getString(R.string.profile_call_type_both) else null,
            ).mapNotNull { it }
        }
    // The SMS entry comes first, then the call entry, each seeded with the stored type. The list
    // is rebuilt if a different location is passed in, dropping any choices made so far. With
    // neither module it stays empty and no dropdown is drawn.
    val dropdownFields =
        remember(key1 = location) {
            mutableStateListOf<DropdownField>().apply {
                if (location?.hasSMSModule == true) {
                    add(DropdownField(context.getString(R.string.profile_sms_type), user.smsType))
                }
                if (location?.hasVoiceModule == true) {
                    add(DropdownField(context.getString(R.string.profile_call_type), user.callType))
                }
            }
        }
    val keyboardState by keyboardAsState()
    val scrollState = rememberScrollState()
    // derivedStateOf reduces the scroll position to a yes/no value. The header then animates only
    // when scrolling leaves or returns to the top, not on every scrolled pixel.
    val lifted by remember { derivedStateOf { scrollState.value > 0 } }
    // Animates between 0 and 8 dp; ProfileHeader uses the value for both tonal and shadow
    // elevation.
    val headerElevation by animateDpAsState(targetValue = if (lifted) 8.dp else 0.dp, label = "headerElevation")
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(bottom = 32.dp),
    ) {
        // Done hands copyUser only the values, in order; the labels stay in the form.
        ProfileHeader(
            onCancel = onCancel,
            onDone = {
                val mUser =
                    copyUser(
                        context = context,
                        user = user,
                        selectedTitle = selectedTitle,
                        fields = fields.map { it.second },
                        dropdownFields = dropdownFields,
                    )
                onSelect(mUser)
            },
            headerElevation = headerElevation,
        )
        // Scrolling body: title toggles, the first six text fields, one dropdown per
        // dropdownFields entry, then additional information. take(size - 1) keeps the order, so
        // each row's index is its index in fields and every edit lands in the right pair. A
        // dropdown maps its stored type to text and shows it only if that text is in callOptions,
        // otherwise the first option. Stored call type 3 (both) with only a cell number gives
        // [none, mobile], so none is shown while 3 stays selected and is saved. A pick is saved as
        // its allCallOptions position, so mobile saves 2.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            modifier =
                Modifier
                    .padding(horizontal = 16.dp)
                    .verticalScroll(scrollState)
                    .imePadding(),
        ) {
//title selector
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a title selects it. Tapping the selected title again keeps it, so a
                // chosen title cannot be cleared here.
                titles
                    .forEach {
                        TitleToggle(
                            title = it,
                            selected = selectedTitle,
                            onSelected = { title -> selectedTitle = title },
                        )
                    }
            }
//info
            fields.take(fields.size - 1).forEachIndexed { index, value ->
                InfoInputField(
                    label = value.first,
                    value = value.second,
                    onValueChange = {
                        fields[index] = fields[index].copy(second = it)
                    },
                )
            }
// SMS and call type dropdowns
            dropdownFields.forEachIndexed { index, value ->
                InfoDropdownField(
                    label = value.label,
                    selectedValue = allCallOptions.getOrNull(value.selectedIndex)?.takeIf { it in callOptions } ?: callOptions.first(),
                    options = callOptions,
                    onValueSelected = { selected ->
                        dropdownFields[index] = dropdownFields[index].copy(selectedIndex = allCallOptions.indexOf(selected))
                    },
                )
            }
            // Additional information is the last pair and is drawn after the dropdowns; its edits
            // go to lastIndex.
            InfoInputField(
                label = fields.last().first,
                value = fields.last().second,
                onValueChange = {
                    fields[fields.lastIndex] = fields[fields.lastIndex].copy(second = it)
                },
            )
            if (keyboardState == Keyboard.Opened) {
// Extra space while the keyboard is open
                Spacer(modifier = Modifier.height(400.dp))
            }
// Bottom spacing below the last field
            Spacer(modifier = Modifier.height(72.dp))
        }
    }
}

/**
 * Top bar with Cancel and Done at the edges and the title between them, spaced by SpaceBetween.
 * Each button only calls its callback.
 */
@Composable
fun ProfileHeader(
    onCancel: () -> Unit,
    onDone: () -> Unit,
    headerElevation: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = EVAlarmTheme.colors.surface,
        tonalElevation = headerElevation,
        shadowElevation = headerElevation,
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
        ) {
            RoundedButton(
                text = stringResource(id = R.string.accessibility_cancel),
                onClick = onCancel,
            )
            Text(
                text = stringResource(id = R.string.profile_title),
                color = EVAlarmTheme.colors.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            RoundedButton(
                text = stringResource(id = R.string.done),
                onClick = onDone,
            )
        }
    }
}

/**
 * Controlled text field: it shows value, with null shown as empty, and reports each edit through
 * onValueChange, so new text appears only once the caller passes it back. The caller's modifier
 * gets full width and a white rounded background, and the label uses the same style as the text.
 */
@Composable
fun InfoInputField(
    label: String,
    value: String?,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    val theme = EVAlarmTheme
    val style =
        MaterialTheme.typography.bodyMedium.copy(
            color = theme.colors.onSurface,
        )
    val shape = RoundedCornerShape(16.dp)
    val modifier =
        modifier
            .fillMaxWidth()
            .background(Color.White, shape)
    val colors =
        OutlinedTextFieldDefaults.colors(
            focusedTextColor = theme.colors.onSurface,
            unfocusedTextColor = theme.colors.onSurface,
            disabledTextColor = theme.colors.onSurface,
            cursorColor = theme.colors.onSurface,
            focusedBorderColor = theme.colors.onSurfaceVariant,
            disabledBorderColor = theme.customColors.grey,
            unfocusedBorderColor = theme.customColors.grey,
        )
    OutlinedTextField(
        value = value ?: "",
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = style,
        label = {
            Text(
                text = label,
                style = style,
            )
        },
        shape = shape,
        colors = colors,
        singleLine = singleLine,
    )
}

/**
 * Title button whose border turns primary when selected equals title by plain string match; a tap
 * reports its own title.
 */
@Composable
fun TitleToggle(
    title: String,
    selected: String,
    onSelected: (String) -> Unit,
) {
    TertiaryButton(
        text = title,
        border =
            BorderStroke(
                2.dp,
                if (selected ==
                    title
                ) {
                    EVAlarmTheme.colors.primary
                } else {
                    EVAlarmTheme.customColors.grey
                },
            ),
        onClick = { onSelected(title) },
    )
}
