/*
 * Fetches premium status, saves it to the PremiumManager cache, then pushes it into Compose state.
 */
package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPremiumStatusAndSave(context: Context, isPremium: MutableState<Boolean>) {
    val result = PremiumManager.fetchPremiumStatus()
    PremiumManager.savePremiumCache(context, result.isPremium)
    // The state write switches to the main dispatcher.
    withContext(Dispatchers.Main) { isPremium.value = result.isPremium }
}
