/*
 * Hosts Compose content in a dialog sized from InsetsUtils.dialogSize. Subclasses supply
 * DialogContent, and this class handles the window styling, the sizing and the animated entry.
 * onCreate computes and stores the size, onCreateView inflates the layout, onViewCreated installs
 * the themed composition inside BaseDialog, and onStart applies the stored size to the window. The
 * size fields are written in onCreate and read in onStart, so they rely on that lifecycle order.
 */
package com.gardevo.eva.fragments

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.utils.InsetsUtils

abstract class ComposeBaseDialogFragment : DialogFragment() {

    /**
     * These are window dimensions in pixels, taken from the point returned by
     * InsetsUtils.dialogSize, and they stay 0 until onCreate runs.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    @Composable
    abstract fun DialogContent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_compose_base, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so CustomDialog applies to it.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog)

        val activity = requireActivity()
        val screenSize = InsetsUtils.dialogSize(activity)

        screenWidth = screenSize.x
        screenHeight = screenSize.y
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    @Suppress("DEPRECATION")
    override fun onStart() {
        super.onStart()
        // The size is applied here because the dialog window exists at this point; both values
        // come from onCreate.
        dialog?.window?.setLayout(screenWidth, screenHeight)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, this lets the dialog content draw behind the system bars.
            dialog?.window?.setDecorFitsSystemWindows(false)
        }

        // Content is set only if the inflated root is a ComposeView; any other root is left empty,
        // and exceptions are logged, not thrown.
        try {
            (view as? ComposeView)?.apply {
                // Dispose the composition when the view tree's lifecycle owner is destroyed.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    EVAlarmTheme {
                        var visible by remember { mutableStateOf(false) }
                        // visible starts false and flips to true after the first composition, so
                        // BaseDialog animates from hidden to shown; starting at true would skip
                        // the animation.
                        LaunchedEffect(Unit) { visible = true }
                        BaseDialog(modifier = Modifier, visible = visible) {
                            DialogContent()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("profedit", "Error in ProfileEditContent: ${e.message}", e)
        }
    }

}
