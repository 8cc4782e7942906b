/*
 * Inflates a layout whose root is expected to be a ComposeView and renders the subclass's
 * FragmentContent into it, wrapped in EVAlarmTheme.
 */
package com.gardevo.eva.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme

/**
 * Subclasses supply FragmentContent; this class hosts that content in Compose inside the app's
 * theme.
 */
abstract class ComposeBaseFragment : Fragment() {

    @Composable
    abstract fun FragmentContent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        val view = inflater.inflate(R.layout.fragment_compose_base, container, false)
        (view as? ComposeView)?.apply {
            // The composition is disposed when the view tree's lifecycle ends, so it follows the
            // fragment's view rather than window detachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                EVAlarmTheme {
                    FragmentContent()
                }
            }
        }
        return view
    }
}
