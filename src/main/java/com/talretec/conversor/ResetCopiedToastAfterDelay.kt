/*
 * Hides the copied toast by clearing its flag after suspending for two seconds.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedToastAfterDelay(copiedToast: MutableState<Boolean>) {
    delay(2000)
    copiedToast.value = false
}
