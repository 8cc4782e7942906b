/*
 * Lets a screen pick a file or take a photo, and turns the outcome into calls on the error and
 * finished listeners; the companion builds attachment URLs and local file names and queues
 * downloads. One of the initialize overloads registers the launcher. startPickerActivity or
 * startCameraPhoto then store the destination file and type in filePickerPath and lastRequestCode
 * and launch. The launcher's callback passes the returned Intent to handleActivityResult, which
 * resolves it from those two fields and then sets lastRequestCode back to 0. In the companion,
 * downloads and PNG copies run in queue order on a single background thread.
 */
package com.gardevo.eva.controllers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.model.DbAttachment
import com.gardevo.eva.interfaces.IAttachmentFileRequester
import com.gardevo.eva.interfaces.OnAttachmentSelectionErrorListener
import com.gardevo.eva.interfaces.OnAttachmentSelectionFinishedListener
import com.gardevo.eva.ui.filepicker.GeneralFilePickerAction
import com.gardevo.eva.ui.filepicker.enums.AttachmentType
import com.gardevo.eva.utils.EVAUtils
import com.gardevo.eva.utils.LogWrapper
import com.gardevo.eva.utils.files.FileUtils
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.Executors

class AttachmentController(val context: Context) {
    /**
     * Every report goes through a safe call, so with no listener set, errors and results are
     * dropped without notice.
     */
    var onAttachmentSelectionError: OnAttachmentSelectionErrorListener? = null
    var onAttachmentSelectionFinished: OnAttachmentSelectionFinishedListener? = null

    /**
     * The destination of the last launch; handleActivityResult passes it to onResult and reports
     * its path when a document result cannot be read.
     */
    var filePickerPath: File? = null
    /**
     * The attachment type of the last launch, such as AttachmentType.Photo.id(); it is 0 after a
     * result has been handled.
     */
    var lastRequestCode: Int = 0
    var cameraLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Guards against a second registration, so each controller keeps the launcher of the first
     * fragment or activity that initialized it.
     */
    var isInitialized = false

    /**
     * Initialize the attachment controller for use in a Fragment
     */
    fun initialize(fragment: Fragment) {
        if (isInitialized) return

        // AndroidX requires registration before the fragment is started, so this belongs in the
        // fragment's creation.
        cameraLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK results reach handleActivityResult; a cancelled launch leaves
                // filePickerPath and lastRequestCode as they were.
                handleActivityResult(result.data)
            }
        }
        isInitialized = true
    }

    /**
     * Initialize the attachment controller for use in a ComponentActivity
     */
    fun initialize(activity: ComponentActivity?) {
        // A null activity returns without setting the flag, so a later call can still initialize.
        if (isInitialized || activity == null) return

        cameraLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                handleActivityResult(result.data)
            }
        }
        isInitialized = true
    }

    /**
     * Start the file picker activity through a Fragment
     */
    fun startPickerActivity(fragment: Fragment, launcher: ActivityResultLauncher<Intent>) {
        // GeneralFilePickerAction builds the intent and calls startIntent with it, the type and
        // the destination file.
        GeneralFilePickerAction.start(object : IAttachmentFileRequester {
            override fun startIntent(intent: Intent?, type: Int, file: File?) {
                if (intent != null && file != null) {
                    filePickerPath = file

                    // Before launching, check if we need permissions for this specific action
                    if (intent.action != null) {
                        val permissions: List<String> = when (intent.action) {
                            // Inside this object, activity resolves to getActivity() below; the !!
                            // throws if the permission helper returns null.
                            Intent.ACTION_GET_CONTENT -> EVAUtils.getReadPermissions(activity)!!
                            MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE ->
                                EVAUtils.getCameraPermission(activity)!!
                            else -> emptyList()
                        }

                        // A non-empty list is taken as permissions still to request: they are
                        // requested with code 412 and this method returns without launching or
                        // relaunching.
                        if (permissions.isNotEmpty()) {
                            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 412)
                            return
                        }
                    }

                    // If no permissions needed or already granted, proceed
                    lastRequestCode = type
                    // lastRequestCode is set only here, right before the launch, so the result is
                    // read with this launch's type.
                    launcher.launch(intent)
                } else {
                    onAttachmentSelectionError?.OnError("Intent or destination file is null")
                }
            }

            // Throws when the fragment is detached, which also ends the permission lookups above.
            override fun getActivity(): Activity =
                fragment.activity ?: throw IllegalStateException("Fragment activity is null")
        })
    }

    /**
     * Handle the result from activity
     */
    fun handleActivityResult(result: Intent?) {
        // RESULT_OK is passed as a fixed value because the launchers only forward OK results.
        val file: File? = GeneralFilePickerAction.onResult(
            lastRequestCode,
            Activity.RESULT_OK,
            filePickerPath,
            result,
            context
        )

        if (file == null) {
            onAttachmentSelectionError?.let { listener ->
                try {
                    val resultPath = result?.data?.path
                    // A failed result whose URI path contains "document" is reported as an
                    // inaccessible directory, with the destination path or "" if there is none;
                    // other failures pass the URI path, which may be null.
                    if (resultPath?.contains("document") == true) {
                        val filePath = filePickerPath?.absolutePath ?: ""
                        listener.OnFileInInaccessibleDirectory(filePath)
                    } else {
                        listener.OnError(resultPath)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    listener.OnError("Error retrieving file in AttachmentController")
                }
            }
        } else {
            val uri = Uri.fromFile(file)
            // 5 * 1024 * 1024 is 5,242,880 bytes: a 6 MB PDF gets OnFileSizeTooBig, while a 6 MB
            // JPEG passes because image names are exempt.
            if (file.length() > 5 * 1024 * 1024 && !isImageFile(file.absolutePath)) {
                onAttachmentSelectionError?.OnFileSizeTooBig(FileUtils.getPath(context, uri))
                return
            }

            onAttachmentSelectionFinished?.OnFinished(
                FileUtils.getPath(context, uri),
                Uri.fromFile(file)
            )
        }

        // The size-limit return above leaves lastRequestCode unchanged.
        lastRequestCode = 0
    }

    /**
     * Start the camera to take a photo
     */
    fun startCameraPhoto(userId: String?) {
        // Needs initialize first and a context that is an Activity; a controller from
        // getInstance(null) holds the application context and fails the check below.
        if (!isInitialized || cameraLauncher == null) {
            onAttachmentSelectionError?.OnError("AttachmentController not initialized. Call initialize() first.")
            return
        }

        val activity = context as? Activity ?: run {
            onAttachmentSelectionError?.OnError("Activity is null")
            return
        }

        startCameraPhotoInternal(activity, cameraLauncher!!, userId)
    }

    fun startCameraPhotoInternal(
        activity: Activity,
        cameraLauncher: ActivityResultLauncher<Intent>,
        userId: String?
    ) {
        // Check for permissions first
        val permissions = EVAUtils.getCameraPermission(activity)!!
        // Same rule as in the picker: any returned permission is requested and the capture is not
        // started.
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 412)
            return
        }

        val id = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        id.putExtra("return-data", true)
        val destFile = try {
            // The temp file is named from userId, or "attachment" when it is null; an IOException
            // is reported and ends the call.
            FileUtils.createTempImageFile(activity, userId ?: "attachment")
        } catch (e: IOException) {
            onAttachmentSelectionError?.OnError("Error creating temporary image file: ${e.message}")
            return
        }

        // resolveActivity returns null when no installed app handles image capture.
        if (id.resolveActivity(activity.packageManager) == null) {
            onAttachmentSelectionError?.OnError("No camera app available")
        } else if (destFile != null) {
            // The camera app gets a FileProvider content URI for the file, and the write-grant
            // flag lets it save the photo there.
            val photoURI = FileProvider.getUriForFile(
                activity,
                "com.telrinix.evalarm.prod.provider2",
                destFile
            )

            id.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            id.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Both fields are set before the launch so handleActivityResult resolves the photo
            // with the Photo type and this file.
            filePickerPath = destFile
            lastRequestCode = AttachmentType.Photo.id()

            cameraLauncher.launch(id)
        } else {
            onAttachmentSelectionError?.OnError("Failed to create image file")
        }
    }

    /**
     * Only the extension is used: "plan.jpg" gives "image/jpeg" and returns true, "plan.pdf" gives
     * a non-image type and returns false, and an unknown extension gives null and returns false.
     */
    fun isImageFile(path: String?): Boolean {
        val mimeType = URLConnection.guessContentTypeFromName(path)
        return mimeType != null && mimeType.startsWith("image")
    }

    /**
     * Copies a downloaded PNG attachment into the app's pictures folder, where the user's image
     * apps find it. It runs after the downloads queued before it (markForDownload); other
     * attachments, and ones whose download failed, are left alone.
     */
    fun savePngAttachments(attachment: DbAttachment?) {
        val file = getDownloadedAttachmentFile(attachment) ?: return
        // The mimetype decides, with a case-insensitive ".png" name as the fallback, so "MAP.PNG"
        // also counts.
        val isPng = attachment?.mimetype == "image/png" || file.name.endsWith(".png", true)
        if (!isPng) return
        val pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return
        downloads.execute {
            try {
                // The existence check runs inside the task, after the earlier queued download has
                // finished; the copy keeps the file name and overwrites an older copy.
                if (file.exists()) file.copyTo(File(pictures, file.name), overwrite = true)
            } catch (e: IOException) {
                LogWrapper.e(TAG, "savePngAttachments", e)
            }
        }
    }

    companion object {
        const val TAG = "AttachmentController"

        /** Downloads run one after another, off the UI thread. */
        private val downloads = Executors.newSingleThreadExecutor()
        /**
         * Only one controller is kept; getInstance replaces it whenever a different context is
         * passed.
         */
        private var instance: AttachmentController? = null

        /** The shared controller; without a context it works on the application's. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): AttachmentController =
            instance?.takeIf { context == null || it.context === context }
                ?: AttachmentController(context ?: EVApplication.mInstance).also { instance = it }

        /** Evacuation files are kept by the alarm they belong to, as the /evacuations calls are. */
        private fun evacuationFilesUrl(alarmId: String?): String =
            EVApplication.mInstance.connection.tasEndpoint + "/files/evacuations/" + alarmId

        /**
         * With alarm "A1" and file "F9" this gives tasEndpoint + "/files/evacuations/A1/file/F9".
         */
        @JvmStatic
        fun getEvacuationAttachmentUrl(alarmId: String?, fileId: String?): String =
            evacuationFilesUrl(alarmId) + "/file/" + fileId

        /**
         * With alarm "A1" and file "F9" this gives tasEndpoint +
         * "/files/evacuations/A1/levels/F9/file".
         */
        @JvmStatic
        fun getEvacuationAttachmentLevelUrl(alarmId: String?, fileId: String?): String =
            evacuationFilesUrl(alarmId) + "/levels/" + fileId + "/file"

        /**
         * Same layout as the level URL, with "/rooms/" in place of "/levels/".
         */
        @JvmStatic
        fun getEvacuationAttachmentRoomUrl(alarmId: String?, fileId: String?): String =
            evacuationFilesUrl(alarmId) + "/rooms/" + fileId + "/file"

        /**
         * Local names get the kind as prefix, so a routing plan and a room plan of the same name
         * don't overwrite each other.
         */
        @JvmStatic
        fun getFilenameFromEvacuationAttachmentUrl(attachment: DbAttachment?): String = "routing_" + fileName(attachment)

        @JvmStatic
        fun getFilenameFromEvacuationAttachmentLevelUrl(attachment: DbAttachment?): String = "level_" + fileName(attachment)

        @JvmStatic
        fun getFilenameFromEvacuationAttachmentRoomUrl(attachment: DbAttachment?): String = "room_" + fileName(attachment)

        /**
         * File(it).name keeps only the last path segment, so "../x/plan.pdf" becomes "plan.pdf";
         * an empty name, "." or ".." fall back to the id, and then to "attachment".
         */
        private fun fileName(attachment: DbAttachment?): String =
            attachment?.filename?.let { File(it).name }?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: (attachment?.id ?: "attachment")

        /**
         * Where an alarm attachment is stored once downloaded: the temp attachments folder, as in
         * FileDownloadAsyncTask, under the attachment's id and name, so equal names of other
         * alarms' attachments don't stand for it.
         */
        @JvmStatic
        fun getDownloadedAttachmentFile(attachment: DbAttachment?): File? {
            if (attachment == null) return null
            val context: Context = EVApplication.mInstance
            // For id "42" and filename "plan.pdf", this gives root folder + temp attachments path
            // + "42_plan.pdf".
            return File(EVAUtils.getFilesRootFolder(context) + context.getString(R.string.storage_path_temp_attachments) + attachment.id + "_" + fileName(attachment))
        }

        /** Starts the download of an alarm attachment in the background, unless it is already there. */
        @JvmStatic
        fun markForDownload(attachment: DbAttachment?) {
            if (attachment == null) return
            val file = getDownloadedAttachmentFile(attachment) ?: return
            // The alarm id comes from the attachment or its linked alarm; without either, nothing
            // is downloaded.
            val alarmId = attachment.alarmId ?: attachment.alarm?.id ?: return
            // An existing file is taken as already downloaded, so the download is skipped.
            if (file.exists()) return
            val url = EVApplication.mInstance.connection.tasEndpoint + "/files/alarms/" + alarmId + "/file/" + attachment.id
            downloads.execute {
                // A failed load is only logged; the task does not retry it and no listener is
                // told.
                if (!FileUtils.loadFile(url, file.absolutePath).isSuccess) {
                    LogWrapper.w(TAG, "markForDownload: $url not loaded")
                }
            }
        }
    }
}
