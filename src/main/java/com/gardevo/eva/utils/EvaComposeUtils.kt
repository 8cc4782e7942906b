package com.gardevo.eva.utils

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import com.telrinix.evalarm.prod.R
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Converts a Date object using the given SimpleDateFormat to a human-readable string.
 * If the date is today, the part before the first comma is replaced with the "today" string.
 *
 * @param format The SimpleDateFormat for formatting the date.
 * @param date The Date object to be converted.
 * @return The formatted date string.
 */
@Composable
fun convertDate(format: SimpleDateFormat, date: Date): String {
    val context = LocalContext.current
    val formattedDate = format.format(date)

    // Only the text before the first comma is compared. If the format has no comma, the whole
    // formatted string is compared and replaced. For example, "Mon 3 Jun, 14:05" compares "Mon 3
    // Jun".
    val pattern = formattedDate.split(",")[0]
    val today = format.format(Date(System.currentTimeMillis())).split(",")[0]

    // If the date to convert is today, replace the leading part with the 'Today' string
    return if (pattern == today) {
        // replace swaps every occurrence of the leading text in the string, not only the first
        // one.
        formattedDate.replace(pattern, context.getString(R.string.today))
    } else {
        formattedDate
    }
}

@Composable
fun keyboardAsState(): State<Keyboard> {
    val keyboardState = remember { mutableStateOf(Keyboard.Closed) }
    val view = LocalView.current
    DisposableEffect(view) {
        val onGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            val keypadHeight = screenHeight - rect.bottom
            // The keyboard counts as open when the strip below the visible frame is more than 15%
            // of the root height. For example, a root of 2000 px with bottom at 1400 gives 600 >
            // 300.
            keyboardState.value = if (keypadHeight > screenHeight * 0.15) {
                Keyboard.Opened
            } else {
                Keyboard.Closed
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalListener)
        // Removing the listener on dispose, or when the view changes, stops it from writing into
        // state that is no longer observed.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalListener)
        }
    }

    return keyboardState
}

/**
 * Whether the soft keyboard is shown, as keyboardAsState reports it.
 */
enum class Keyboard {
    Opened, Closed
}
